package com.zaldera.mail.core.thread

/**
 * Subject helpers: reply/forward marker detection, normalization and a check for subjects
 * too generic to label a thread with. Markers are matched with a plain case-insensitive
 * prefix scanner over small token lists.
 */
object Subjects {
    /**
     * Reply/forward/redirect tokens, matched case-insensitively and followed by an optional
     * counter and a colon.
     */
    private val TOKENS = listOf(
        "re", "aw", "sv", "vs",
        "antw",
        "wg",
        "fw", "fwd", "tr", "rv",
        "ref", "odp",
        "r",
        "enc", "res",
    )

    private val GENERIC = setOf(
        "hola", "hello", "hi", "hey",
        "test", "prueba", "testing",
        "sin asunto", "(sin asunto)", "no subject", "(no subject)",
        "info", "información", "informacion",
        "consulta", "pregunta", "question",
        "update", "aviso",
        "notice", "notification", "notificación", "notificacion",
        "alert", "alerta",
        "report", "informe",
        "important", "importante",
        "urgent", "urgente",
        "fyi", "re", "fwd", "fw", "?", "!", ".", "-",
    )

    /** A subject too bleak to build a thread label on: greetings, one-word nudges, or a stub. */
    fun isGeneric(normalized: String): Boolean {
        val s = normalized.trim()
        // GENERIC holds only lowercase entries, so callers pass normalized text.
        if (s.length < 4 || s in GENERIC) return true
        // Any single word under 10 characters, such as "factura", counts as generic.
        return !s.contains(' ') && s.length < 10
    }

    /** Whether the subject starts with a reply/forward/redirect marker. */
    fun isReply(subject: String): Boolean = prefixEnd(subject) >= 0

    /**
     * Repeatedly strips leading reply markers ("Re:", "FW:", "ENC:", "re^2:") and list tags
     * ("[EXTERNO]"), then lowercases and collapses whitespace.
     */
    fun normalize(subject: String): String {
        var cur = subject.trim()
        while (true) {
            var i = prefixEnd(cur).takeIf { it >= 0 } ?: 0
            val rest = cur.substring(i)
            // A leading tag is stripped even when no marker follows it, so "[EXT] Hola" normalizes
            // to "hola".
            i = listTagEnd(rest, 0).takeIf { it >= 0 } ?: 0
            val next = rest.substring(i).trim()
            // Each pass strips at most one marker and one list tag, and cur only shrinks, so the
            // loop ends once a pass removes nothing. "Re: [EXT] FW: Hola" becomes "FW: Hola", then
            // "Hola", then stops.
            if (next == cur) break
            cur = next
        }
        return collapseSpaces(cur.lowercase())
    }

    private fun skipSpaces(s: String, from: Int): Int {
        var i = from
        while (i < s.length && s[i].isWhitespace()) i++
        return i
    }

    private fun listTagEnd(s: String, from: Int): Int {
        val i = skipSpaces(s, from)
        if (i >= s.length || s[i] != '[') return -1
        val close = s.indexOf(']', i + 1)
        // Tag bodies must be 1 to 40 characters, so "[]" or a longer bracket is not a tag.
        if (close < 0 || close - i - 1 !in 1..40) return -1
        return skipSpaces(s, close + 1)
    }

    private fun prefixEnd(s: String): Int {
        val start = skipSpaces(s, 0)
        // A marker may sit behind one leading list tag. A tag with no marker behind it falls back
        // to the scan at start, which then fails on '['.
        listTagEnd(s, start).takeIf { it >= 0 }?.let { atTag ->
            tokenEnd(s, atTag).takeIf { it >= 0 }?.let { return it }
        }
        return tokenEnd(s, start)
    }

    private fun tokenEnd(s: String, at: Int): Int {
        // A token that matches but has no colon after it does not end the scan, so "fwd:" still
        // matches after "fw" fails, and "ref:" after "re".
        TOKENS.forEach { token ->
            if (s.regionMatches(at, token, 0, token.length, ignoreCase = true)) {
                val afterToken = at + token.length
                // Try the longer match (token + counter + colon) before falling back to token +
                // colon alone.
                counterEnd(s, afterToken).takeIf { it >= 0 }
                    ?.let { afterCounter -> colonEnd(s, afterCounter).takeIf { it >= 0 }?.let { return it } }
                colonEnd(s, afterToken).takeIf { it >= 0 }?.let { return it }
            }
        }
        return -1
    }

    /** A counter like "^2", "(2)" or "[2]" right after a token: re^2:, aw(3):, fw[2]:. */
    private fun counterEnd(s: String, at: Int): Int {
        if (at >= s.length) return -1
        val close = when (s[at]) {
            '(' -> ')'
            '[' -> ']'
            '^' -> null
            else -> return -1
        }
        var i = at + 1
        val digits = i
        while (i < s.length && s[i].isDigit()) i++
        if (i == digits) return -1
        // '^' has no closing character, so its counter ends at the last digit.
        if (close == null) return i
        return if (i < s.length && s[i] == close) i + 1 else -1
    }

    /** A colon, ASCII or fullwidth, possibly surrounded by whitespace. */
    private fun colonEnd(s: String, at: Int): Int {
        val i = skipSpaces(s, at)
        // Whitespace is allowed before the colon, so "Re :" matches.
        if (i >= s.length || s[i] != ':' && s[i] != '\uff1a') return -1
        return skipSpaces(s, i + 1)
    }

    /**
     * Collapses runs of whitespace to a single space; returns the input unchanged when it has
     * no whitespace other than single spaces.
     */
    fun collapseSpaces(s: String): String {
        var needs = false
        for (i in s.indices) {
            // Rewriting is needed only for a non-space whitespace character or two whitespace
            // characters in a row.
            if (s[i].isWhitespace() && (s[i] != ' ' || i + 1 < s.length && s[i + 1].isWhitespace())) {
                needs = true
                break
            }
        }
        if (!needs) return s
        val sb = StringBuilder(s.length)
        var inSpace = false
        for (c in s) {
            if (c.isWhitespace()) {
                // Leading and trailing runs become one space and are not trimmed.
                if (!inSpace) sb.append(' ')
                inSpace = true
            } else {
                sb.append(c)
                inSpace = false
            }
        }
        return sb.toString()
    }
}
