package com.zaldera.mail.ui.theme

import androidx.compose.ui.graphics.Color
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Best-effort detection of the operating system's accent colour:
 *
 *  - Windows: the DWM AccentColor registry value.
 *  - Otherwise: `AccentColor` in `kdeglobals`, then `accent-color` via `gsettings` (mapped from the
 *    palette keyword).
 *
 * Anything that can't be read or parsed returns null.
 *
 * Override with `-Donebmail.systemAccent=#RRGGBB`.
 */
object SystemAccent {

    /**
     * A null field means not yet read, while a stored success holding null means detection ran and
     * found nothing, so failures are cached and not retried.
     */
    @Volatile private var cached: Result<Color?>? = null

    /** The detected accent, or null if it couldn't be determined. Cached after the first call. */
    fun detect(): Color? {
        // Concurrent first calls may each run read(); the last assignment wins.
        cached?.let { return it.getOrNull() }
        val detected = runCatching { read() }
        cached = detected
        return detected.getOrNull()
    }

    private fun read(): Color? {
        // Explicit override wins.
        System.getProperty("onebmail.systemAccent")?.let { return parseHex(it) }

        val os = (System.getProperty("os.name") ?: "").lowercase()
        return when {
            "win" in os -> parseWindowsReg(run("reg", "query", "HKCU\\Software\\Microsoft\\Windows\\DWM", "/v", "AccentColor"))
            else -> {
                val home = System.getProperty("user.home")
                // A blank XDG_CONFIG_HOME is treated as unset.
                val config = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() } ?: "$home/.config"
                val kde = Path.of(config, "kdeglobals")
                // A kdeglobals file with no usable AccentColor still falls back to gsettings.
                if (Files.isRegularFile(kde)) parseKde(Files.readString(kde))
                    ?: gnomeAccent(run("gsettings", "get", "org.gnome.desktop.interface", "accent-color"))
                else gnomeAccent(run("gsettings", "get", "org.gnome.desktop.interface", "accent-color"))
            }
        }
    }

    /** Runs a command, returning its (merged) stdout, or null on any failure or timeout. */
    private fun run(vararg cmd: String): String? = runCatching {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // Caps each command at two seconds and kills it on timeout.
        if (!p.waitFor(2, TimeUnit.SECONDS)) {
            p.destroyForcibly(); return null
        }
        if (p.exitValue() != 0) return null
        p.inputStream.bufferedReader().readText()
    }.getOrNull()

    // Parsers (pure)

    /** `reg query ... AccentColor` emits `REG_DWORD    0xAABBGGRR` (ABGR byte order). */
    fun parseWindowsReg(out: String?): Color? {
        val hex = Regex("""AccentColor\s+REG_DWORD\s+0x([0-9a-fA-F]+)""").find(out ?: return null)
            ?.groupValues?.get(1) ?: return null
        // Eight hex digits can exceed Int range, hence Long.
        val v = hex.toLongOrNull(16) ?: return null
        // The low byte is red, e.g. 0xFFD77800 gives r=0x00, g=0x78, b=0xD7; the top byte is
        // dropped, so the colour is always opaque.
        val r = (v and 0xFF).toInt()
        val g = (v shr 8 and 0xFF).toInt()
        val b = (v shr 16 and 0xFF).toInt()
        return Color(r, g, b)
    }

    /** Reads `AccentColor` from the `[General]` group of kdeglobals (`R,G,B` or `#RRGGBB`). */
    fun parseKde(text: String): Color? {
        var inGeneral = false
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            // Every group header resets the flag, so only keys under [General] are read.
            if (line.startsWith("[")) { inGeneral = line == "[General]"; continue }
            if (inGeneral && line.startsWith("AccentColor=")) {
                val value = line.substringAfter('=').trim()
                if (value.startsWith("#")) return parseHex(value)
                val parts = value.split(',').mapNotNull { it.trim().toIntOrNull() }
                // A rejected R,G,B value keeps scanning, so a later AccentColor line in [General]
                // can still match, whereas a bad # value returns null at once.
                if (parts.size >= 3 && parts.take(3).all { it in 0..255 }) {
                    return Color(parts[0], parts[1], parts[2])
                }
            }
        }
        return null
    }

    /** Maps GNOME's `accent-color` palette keyword to a fixed shade. */
    fun gnomeAccent(out: String?): Color? = when (out?.trim()?.trim('\'')) {
        "blue"   -> Color(0xFF3584E4)
        "teal"   -> Color(0xFF2190A4)
        "green"  -> Color(0xFF3A944A)
        "yellow" -> Color(0xFFC88800)
        "orange" -> Color(0xFFED5B00)
        "red"    -> Color(0xFFE62D42)
        "pink"   -> Color(0xFFD56199)
        "purple" -> Color(0xFF9141AC)
        "slate"  -> Color(0xFF6F8396)
        else     -> null
    }

    /** `#RRGGBB` (the leading `#` optional) to an opaque [Color], or null on bad input. */
    fun parseHex(s: String): Color? {
        val h = s.trim().removePrefix("#")
        if (h.length != 6) return null
        val v = h.toLongOrNull(16) ?: return null
        // Sets full alpha, e.g. "#3584E4" gives 0xFF3584E4.
        return Color(0xFF000000 or v)
    }
}
