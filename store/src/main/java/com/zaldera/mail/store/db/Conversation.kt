/*
 * Holds one conversation record as an immutable value: counts, participant and folder text, and
 * first and last date numbers.
 */
package com.zaldera.mail.store.db

/**
 * Equality, hashing and copy come from the data class and cover all eleven fields.
 */
data class Conversation(
    val id: String,
    val account_id: String,
    val message_count: Long,
    val unread_count: Long,
    val has_attachments: Long,
    val flagged: Long,
    val has_draft: Long,
    val participants: String,
    val folder_ids: String,
    val first_date: Long,
    val last_date: Long,
)
