package com.zaldera.mail.core.pro.newsletters

import com.zaldera.mail.core.api.UnsubscribeMethod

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
internal fun splitUnquoted(s: String, sep: Char): List<String> {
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

/** The list headers the newsletter scan reads: `List-Id`, `List-Unsubscribe(-Post)` and `Precedence`. */
object ListHeaders {
    private val ANGLE = Regex("<([^<>]*)>")

    /**
     * A `List-Id` value (RFC 2919) as (list id, description): the id is the part in angle brackets
     * (the whole value when there are none), lower-cased; the description is the phrase before it.
     * Null when the header is absent or holds no id.
     */
    fun parseListId(raw: String?): Pair<String, String?>? {
        val value = raw?.let { stripComments(it.replace("\r", "").replace("\n", "")) }?.trim() ?: return null
        val m = ANGLE.find(value)
        val id = (m?.groupValues?.get(1) ?: value).trim().lowercase()
        if (id.isEmpty()) return null
        val description = m?.let { value.substring(0, it.range.first).trim().trim('"').trim() }?.ifEmpty { null }
        return id to description
    }

    /** Mailing-list mail: it names a list, offers a `List-Unsubscribe` link or says `Precedence: bulk` / `list`. */
    fun isList(listId: String?, listUnsubscribe: String?, precedence: String?): Boolean =
        listId != null || !listUnsubscribe.isNullOrBlank() ||
            precedence?.trim()?.lowercase() in setOf("bulk", "list")

    /** RFC 8058: the message asks for `List-Unsubscribe-Post: List-Unsubscribe=One-Click`. */
    fun isOneClickPost(value: String?): Boolean =
        value?.filterNot { it.isWhitespace() }.equals(OneClickUnsubscriber.BODY, ignoreCase = true)

    /**
     * How to unsubscribe: one click needs an https link and the one-click header; then a mailto
     * link; then a website; else none.
     */
    fun method(unsub: ListUnsubscribe, oneClick: Boolean): UnsubscribeMethod = when {
        oneClick && unsub.https.isNotEmpty() -> UnsubscribeMethod.ONE_CLICK
        unsub.mailto.isNotEmpty() -> UnsubscribeMethod.EMAIL
        unsub.website != null -> UnsubscribeMethod.WEBSITE
        else -> UnsubscribeMethod.NONE
    }
}
