package com.zaldera.mail.core.pro.newsletters

/** Strip RFC 5322 comments `(...)`, keeping quoted strings, `<...>` parts and quoted pairs outside comments as they are. */
fun stripComments(s: String): String {
    val out = StringBuilder(); var depth = 0; var quoted = false; var angle = false; var i = 0
    while (i < s.length) {
        val c = s[i]
        // Everything between < and > is copied verbatim, so parentheses inside a URI are never
        // taken as a comment.
        if (angle) { out.append(c); if (c == '>') angle = false; i++; continue }
        // A quoted pair is consumed whole, so an escaped paren or quote never changes depth or
        // quoting; inside a comment it is dropped.
        if (c == '\\' && i + 1 < s.length) { if (depth == 0) out.append(c).append(s[i + 1]); i += 2; continue }
        when {
            c == '"' && depth == 0 -> { quoted = !quoted; out.append(c) }
            quoted -> out.append(c)
            c == '<' && depth == 0 -> { angle = true; out.append(c) }
            c == '(' -> depth++
            c == ')' && depth > 0 -> depth--
            depth == 0 -> out.append(c)
        }
        i++
    }
    return out.toString()
}

/** Split a header value on [sep] characters that aren't inside a quoted string. */
private fun splitUnquoted(s: String, sep: Char): List<String> {
    val parts = mutableListOf<String>(); val cur = StringBuilder(); var quoted = false
    for (c in s) {
        when {
            c == '"' -> { quoted = !quoted; cur.append(c) }
            c == sep && !quoted -> { parts += cur.toString(); cur.clear() }
            else -> cur.append(c)
        }
    }
    parts += cur.toString()
    return parts
}
