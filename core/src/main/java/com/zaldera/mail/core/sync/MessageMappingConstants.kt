package com.zaldera.mail.core.sync

/** Header fields requested during sync, duplicates dropped. */
val SYNC_HEADER_FIELDS: List<String> = listOf(
    "DATE", "SUBJECT", "FROM", "SENDER", "TO", "CC", "BCC", "REPLY-TO",
    "MESSAGE-ID", "IN-REPLY-TO", "REFERENCES", "CONTENT-TYPE",
    "LIST-UNSUBSCRIBE", "LIST-ID", "PRECEDENCE", "AUTO-SUBMITTED",
    "X-MAILER", "FEEDBACK-ID", "X-PRIORITY", "IMPORTANCE",
    "X-CRON-ENV", "X-AUTOREPLY", "X-AUTORESPOND", "SENDER", "RETURN-PATH",
    "LIST-POST"
).distinct()

/** Lower-cased header names kept for the classifier. */
val CLASSIFIER_HEADERS: Set<String> = setOf(
    "list-unsubscribe", "list-id", "list-post", "precedence", "auto-submitted",
    "x-mailer", "feedback-id", "x-cron-env", "x-autoreply", "x-autorespond",
    "content-type", "sender", "return-path"
)

/** Keyword marking a message as pinned. */
const val PINNED_KEYWORD = "\$Pinned"

/**
 * The colon is part of the prefix, so stripping the whole prefix leaves only the text after the
 * separator.
 */
const val GMAIL_LABEL_PREFIX = "X-GM-LABEL:"
