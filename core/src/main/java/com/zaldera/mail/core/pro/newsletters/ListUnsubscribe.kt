package com.zaldera.mail.core.pro.newsletters

import java.net.URI

/** The unsubscribe targets carried by a `List-Unsubscribe` header (RFC 2369). Only valid HTTPS, HTTP and mailto URIs are kept. */
data class ListUnsubscribe(
    val https: List<String>,
    val http: List<String>,
    val mailto: List<String>,
) {
    val isEmpty: Boolean get() = https.isEmpty() && http.isEmpty() && mailto.isEmpty()

    /** Best browser-based target: HTTPS first, plaintext HTTP second. Null if none captured. */
    val website: String? get() = https.firstOrNull() ?: http.firstOrNull()

    companion object {
        private const val MAX_URI = 2048
        private val ANGLE = Regex("<([^<>]*)>")

        /** Parse the raw `List-Unsubscribe` header value. Tolerant of folding, CRLF, commas, and comments. */
        fun parse(header: String?): ListUnsubscribe {
            if (header.isNullOrBlank()) return ListUnsubscribe(emptyList(), emptyList(), emptyList())
            val clean = stripComments(header.replace("\r", "").replace("\n", ""))
            val https = ArrayList<String>(); val http = ArrayList<String>(); val mailto = ArrayList<String>()
            for (m in ANGLE.findAll(clean)) {
                // Folding can break a long URI across lines, so all whitespace inside the brackets
                // is dropped.
                val uri = m.groupValues[1].filterNot { it.isWhitespace() }
                if (uri.isEmpty() || uri.length > MAX_URI) continue
                // Only the scheme test ignores case; the URI is stored as written.
                val lower = uri.lowercase()
                when {
                    lower.startsWith("https://") && validHttp(uri) -> https += uri
                    lower.startsWith("http://") && validHttp(uri) -> http += uri
                    lower.startsWith("mailto:") && MailtoLink.parse(uri) != null -> mailto += uri
                }
            }
            // distinct keeps first occurrences in header order, so website returns the earliest
            // HTTPS target.
            return ListUnsubscribe(https.distinct(), http.distinct(), mailto.distinct())
        }

        private fun validHttp(uri: String): Boolean {
            val u = runCatching { URI(uri) }.getOrNull() ?: return false
            // Malformed URIs throw and count as invalid; user info such as user@host is rejected.
            return !u.host.isNullOrBlank() && u.userInfo == null
        }
    }
}
