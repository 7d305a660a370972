/*
 * Immutable mapping from a pattern to a tab that also records its creation time as a Long.
 */
package com.zaldera.mail.store.db

data class Sender_rule(
    val pattern: String,
    val tab: String,
    val created_at: Long,
)
