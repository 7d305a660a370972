/*
 * Encodes address and string lists into single strings joined by control-character separators,
 * decodes them back, and derives search text from names and HTML bodies. An encoded address is the
 * email, optionally followed by a unit separator and the display name. fold lowercases, decomposes
 * to NFD and drops combining marks, while htmlToText strips tags, replaces entities and collapses
 * whitespace.
 */
package com.zaldera.mail.store

import com.zaldera.mail.core.model.Address
import java.text.Normalizer

/** Helpers for persisting + searching a message. */
object Codec {
    private const val SEP = '\u001E' // record separator
    private const val SUB = '\u001F' // unit separator

    fun addresses(list: List<Address>): String = list.joinToString("$SEP") { a ->
        if (a.name == null) a.email else "${a.email}$SUB${a.name}"
    }

    /**
     * Null or empty input yields an empty list.
     */
    fun addresses(s: String?): List<Address> =
        if (s.isNullOrEmpty()) emptyList() else s.split(SEP).map { part ->
            val i = part.indexOf(SUB)
            // Only the first unit separator splits, so everything after it becomes the name.
            if (i < 0) Address(part) else Address(part.substring(0, i), part.substring(i + 1))
        }

    fun strings(list: Collection<String>): String = list.joinToString("$SEP")
    fun strings(s: String?): List<String> =
        if (s.isNullOrEmpty()) emptyList() else s.split(SEP)

    /** lowercase + strip combining marks (NFD) so accents/case don't miss a search. */
    fun fold(s: String): String {
        val lower = s.lowercase()
        val nfd = Normalizer.normalize(lower, Normalizer.Form.NFD)
        // fast path: nothing to strip
        var i = 0
        var marks = false
        while (i < nfd.length) {
            val cp = nfd.codePointAt(i)
            if (isMark(cp)) {
                marks = true
                break
            }
            i += Character.charCount(cp)
        }
        // When no mark is found, the decomposed string is returned without copying, for example
        // "abc" unchanged.
        if (!marks) return nfd
        // "É" lowercases to "é" and NFD gives "e" plus U+0301, so only "e" is appended.
        val sb = StringBuilder(nfd.length)
        i = 0
        while (i < nfd.length) {
            val cp = nfd.codePointAt(i)
            if (!isMark(cp)) sb.appendCodePoint(cp)
            i += Character.charCount(cp)
        }
        return sb.toString()
    }

    private fun isMark(cp: Int): Boolean = when (Character.getType(cp)) {
        Character.NON_SPACING_MARK.toInt(),
        Character.ENCLOSING_MARK.toInt(),
        Character.COMBINING_SPACING_MARK.toInt() -> true
        else -> false
    }

    /**
     * Each address becomes its name then its email; a null name is left out.
     */
    fun addressText(list: List<Address>): String =
        list.joinToString(" ") { a -> listOfNotNull(a.name, a.email).joinToString(" ") }

    // Crude HTML→text patterns: tags (incl. script/style/head blocks), entities, whitespace runs.
    private val TAGS = Regex("(?is)<(script|style|head)[^>]*>.*?</\\1>|<[^>]+>")
    private val ENTITY = Regex("&(#\\d+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);")
    private val WS = Regex("\\s+")

    fun htmlToText(html: String): String {
        // Tags become a space so words on either side stay apart; script, style and head blocks go
        // with their contents.
        var t = html.replace(TAGS, " ")
        // "&#233;" gives "é" and "&#x41;" gives "A"; unknown names, unparsable numbers and invalid
        // code points become a space.
        t = t.replace(ENTITY) { m ->
            when (val e = m.groupValues[1].lowercase()) {
                "nbsp" -> " "; "amp" -> "&"; "lt" -> "<"; "gt" -> ">"
                "quot" -> "\""; "apos" -> "'"; "euro" -> "€"
                "aacute" -> "á"; "eacute" -> "é"; "iacute" -> "í"; "oacute" -> "ó"; "uacute" -> "ú"; "ntilde" -> "ñ"
                else -> if (e.startsWith("#x")) runCatching { String(Character.toChars(e.drop(2).toIntOrNull(16) ?: return@replace " ")) }.getOrDefault(" ")
                else if (e.startsWith("#")) e.drop(1).toIntOrNull()?.let { runCatching { String(Character.toChars(it)) }.getOrNull() } ?: " "
                else " "
            }
        }
        return t.replace(WS, " ").trim()
    }
}
