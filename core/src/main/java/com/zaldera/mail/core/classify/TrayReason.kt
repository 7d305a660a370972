package com.zaldera.mail.core.classify

/**
 * Why a message got its tray: the evidence behind a rule.
 */
enum class TrayReason {
    USER,              // set by the user
    REPLY_TO_YOU,      // a reply to your own message
    KNOWN,             // a known correspondent
    PERSON,            // an ordinary person
    BULK,              // bulk or mailing-list headers
    AUTOMATED_SENDER,  // automated or transactional sender address
    MACHINE,           // machine-generated mail
    PATTERN,           // receipt wording in the subject or body
    STRUCTURED,        // structured data in the HTML
    CODE,              // verification code
    DEFAULT;

    companion object {
        /** Comma-joined names; null when there are none. */
        fun encode(list: Collection<TrayReason>): String? =
            list.takeIf { it.isNotEmpty() }?.joinToString(",") { it.name }

        /**
         * Unknown or blank names, list: tokens among them, are dropped; null gives an empty list.
         */
        fun decode(stored: String?): List<TrayReason> =
            (stored ?: "").split(',').mapNotNull { name ->
                entries.firstOrNull { it.name == name.trim() }
            }

        /**
         * Replaces any `list:` token in the encoded reasons with [listKey],
         * which is kept only when it is a `list:<token>` without commas.
         */
        fun withList(encoded: String?, listKey: String?): String? {
            // A listKey needs text after "list:" and no comma, because commas separate the stored
            // tokens.
            val token = listKey
                ?.takeIf { it.startsWith("list:") && it.length > 5 && ',' !in it }
            // Existing list: tokens are removed so at most one remains; ("KNOWN,list:a", "list:b")
            // gives "KNOWN,list:b".
            val kept = (encoded ?: "").split(',')
                .filter { it.isNotBlank() && !it.startsWith("list:") }
            val all = kept + listOfNotNull(token)
            // null rather than an empty string when nothing is left
            return all.takeIf { it.isNotEmpty() }?.joinToString(",")
        }

        fun listOf(encoded: String?): String? =
            (encoded ?: "").split(',').firstOrNull { it.startsWith("list:") }
    }
}
