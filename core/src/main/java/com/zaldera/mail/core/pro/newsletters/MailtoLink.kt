/*
 * Parses a mailto unsubscribe URI: addresses from the path and from any `to` query fields are
 * percent-decoded, merged, deduplicated and checked against a simple address pattern. A link is
 * returned only when one to three addresses pass; `ListUnsubscribe.parse` keeps the URI only if
 * this returns non-null.
 */
package com.zaldera.mail.core.pro.newsletters

import java.io.ByteArrayOutputStream

/** A parsed `mailto:` unsubscribe target (RFC 6068). At least one valid recipient is required. */
data class MailtoLink(
    val to: List<String>,
    val subject: String?,
    val body: String?,
) {
    companion object {
        private val EMAIL = Regex("^[^\\s@<>(),;:\"]+@[^\\s@<>(),;:\"]+\\.[^\\s@<>(),;:\"]+$")

        fun parse(uri: String): MailtoLink? {
            if (!uri.startsWith("mailto:", ignoreCase = true)) return null
            val rest = uri.substring(7)
            val path = rest.substringBefore('?')
            val query = rest.substringAfter('?', "")
            val to = mutableListOf<String>()
            // The path is split on commas before decoding, so an encoded `%2C` stays inside one
            // address.
            to += path.split(',').map { pct(it).trim() }.filter { it.isNotEmpty() }
            var subject: String? = null
            var body: String? = null
            // A pair without '=' gets an empty value, and a repeated subject or body keeps the
            // last one.
            for (pair in if (query.isEmpty()) emptyList() else query.split('&')) {
                val k = pct(pair.substringBefore('=')).lowercase()
                val v = pct(pair.substringAfter('=', ""))
                when (k) {
                    "subject" -> subject = v
                    "body" -> body = v
                    "to" -> to += v.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                }
            }
            val valid = to.distinct().filter { EMAIL.matches(it) }
            if (valid.isEmpty() || valid.size > 3) return null
            // The subject is capped at 200 characters and the body at 2000.
            return MailtoLink(valid, subject?.take(200), body?.take(2000))
        }

        fun pct(s: String): String {
            if ('%' !in s) return s
            val out = ByteArrayOutputStream()
            var i = 0
            while (i < s.length) {
                val c = s[i]
                // Decoding writes raw bytes, so `%C3%A9` becomes é; a '%' not followed by two hex
                // digits is kept as it is.
                if (c == '%' && i + 2 < s.length) {
                    val h = s.substring(i + 1, i + 3).toIntOrNull(16)
                    if (h != null) { out.write(h); i += 3; continue }
                }
                out.write(c.toString().toByteArray(Charsets.UTF_8)); i++
            }
            return out.toByteArray().toString(Charsets.UTF_8)
        }
    }
}
