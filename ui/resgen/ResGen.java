// Build step standing in for the Compose resources Gradle plugin, which Maven does not have.
// Reads values/strings.xml and writes
//  - the accessors Res.string.<key> / Res.plurals.<key> and the _collectMain{String,Plurals}NResources
//    functions that resources/ActualResourceCollectors.kt calls (String0..S-1 and Plurals0), and
//  - values/strings.main.cvr, the file components-resources reads at run time: one line a key,
//    "string|key|base64" or "plurals|key|one:base64,other:base64", each addressed by byte offset and size.
// Run: java ResGen.java <strings.xml> <kotlin out dir> <resources out dir> <package> <string files S>

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResGen {

    record Item(String key, String line, long offset, long size) {}

    public static void main(String[] args) throws Exception {
        Path xml = Path.of(args[0]);
        Path kotlinOut = Path.of(args[1]);
        Path resOut = Path.of(args[2]);
        String pkg = args[3];
        int stringFiles = Integer.parseInt(args[4]);
        String md = "composeResources/" + pkg + "/";
        String cvr = "values/strings.main.cvr";

        TreeMap<String, String> strings = new TreeMap<>();
        TreeMap<String, Map<String, String>> plurals = new TreeMap<>();
        var doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile());
        NodeList nodes = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (!(nodes.item(i) instanceof Element e)) continue;
            String name = e.getAttribute("name");
            if (e.getTagName().equals("string")) {
                if (strings.put(name, text(e)) != null) throw new IllegalStateException("string twice: " + name);
            } else if (e.getTagName().equals("plurals")) {
                Map<String, String> q = new LinkedHashMap<>();
                NodeList items = e.getElementsByTagName("item");
                for (int j = 0; j < items.getLength(); j++) {
                    Element it = (Element) items.item(j);
                    q.put(it.getAttribute("quantity"), text(it));
                }
                if (plurals.put(name, q) != null) throw new IllegalStateException("plurals twice: " + name);
            }
        }

        // the .cvr file: lines in key order, strings first
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Item> stringItems = new ArrayList<>();
        List<Item> pluralItems = new ArrayList<>();
        for (var s : strings.entrySet()) {
            stringItems.add(write(bytes, "string", s.getKey(), b64(s.getValue())));
        }
        for (var p : plurals.entrySet()) {
            List<String> parts = new ArrayList<>();
            p.getValue().forEach((q, t) -> parts.add(q + ":" + b64(t)));
            pluralItems.add(write(bytes, "plurals", p.getKey(), String.join(",", parts)));
        }
        Path cvrFile = resOut.resolve("composeResources").resolve(pkg).resolve(cvr);
        Files.createDirectories(cvrFile.getParent());
        Files.write(cvrFile, bytes.toByteArray());

        Path dir = kotlinOut.resolve(pkg.replace('.', '/'));
        Files.createDirectories(dir);
        int perFile = Math.max(1, (stringItems.size() + stringFiles - 1) / stringFiles);
        for (int n = 0; n < stringFiles; n++) {
            int from = Math.min(n * perFile, stringItems.size());
            int to = Math.min(from + perFile, stringItems.size());
            writeKotlin(dir.resolve("String" + n + "_main.kt"), pkg, md, cvr, "String" + n,
                    "string", "StringResource", stringItems.subList(from, to));
        }
        writeKotlin(dir.resolve("Plurals0_main.kt"), pkg, md, cvr, "Plurals0",
                "plurals", "PluralStringResource", pluralItems);
        System.out.println("ResGen: " + strings.size() + " strings, " + plurals.size() + " plurals -> " + cvrFile);
    }

    static Item write(ByteArrayOutputStream out, String kind, String key, String payload) {
        String line = kind + "|" + key + "|" + payload;
        byte[] b = line.getBytes(StandardCharsets.UTF_8);
        long offset = out.size();
        out.writeBytes(b);
        out.write('\n');
        return new Item(key, line, offset, b.length);
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    // Android-style escapes as the plugin reads them: backslash n, t, u+4 hex digits, and any other character kept as is
    static String text(Node n) {
        String s = n.getTextContent();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) { sb.append(c); continue; }
            char d = s.charAt(++i);
            switch (d) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                default -> sb.append(d);
            }
        }
        return sb.toString();
    }

    static void writeKotlin(Path file, String pkg, String md, String cvr, String part, String holder, String type,
                            List<Item> items) throws Exception {
        StringBuilder k = new StringBuilder();
        k.append("@file:OptIn(InternalResourceApi::class)\n\n");
        k.append("package ").append(pkg).append("\n\n");
        k.append("import org.jetbrains.compose.resources.InternalResourceApi\n");
        k.append("import org.jetbrains.compose.resources.").append(type).append("\n");
        k.append("import org.jetbrains.compose.resources.ResourceContentHash\n");
        k.append("import org.jetbrains.compose.resources.ResourceItem\n\n");
        k.append("// Generated by ui/resgen/ResGen.java from values/strings.xml; do not edit.\n\n");
        k.append("private const val MD: String = \"").append(md).append("\"\n\n");
        for (Item it : items) {
            k.append("@ResourceContentHash(").append(it.line().hashCode()).append(")\n");
            k.append("private val ").append(it.key()).append("Delegate: Lazy<").append(type).append("> = lazy {\n");
            k.append("  ").append(type).append("(\"").append(holder).append(":").append(it.key()).append("\", \"")
                    .append(it.key()).append("\",\n");
            k.append("    setOf(ResourceItem(setOf(), MD + \"").append(cvr).append("\", ").append(it.offset())
                    .append(", ").append(it.size()).append(")))\n");
            k.append("}\n");
            k.append("public val Res.").append(holder).append(".").append(it.key()).append(": ").append(type).append("\n");
            k.append("  get() = ").append(it.key()).append("Delegate.value\n\n");
        }
        k.append("@InternalResourceApi\n");
        k.append("internal fun _collectMain").append(part).append("Resources(map: MutableMap<String, ").append(type)
                .append(">) {\n");
        for (Item it : items) {
            k.append("  map[\"").append(it.key()).append("\"] = Res.").append(holder).append(".").append(it.key())
                    .append("\n");
        }
        k.append("}\n");
        Files.writeString(file, k.toString());
    }
}
