/*
 * Pairs an id with a conversation id as one immutable value.
 */
package com.zaldera.mail.store.db

data class ConversationAssignments(
    val id: String,
    val conversation_id: String,
)
