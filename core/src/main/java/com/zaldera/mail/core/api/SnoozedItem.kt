package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.MessageId
import java.time.Instant

/**
 * A snoozed conversation.
 *
 *  - [until]: when the snooze ends.
 *  - [snoozedAt]: when the conversation was snoozed, or null if unknown.
 *  - [earlyOnReply]: whether the snooze ends early on a reply.
 *  - [subject]/[from]: display data for the conversation; [from] may be null.
 *  - [messageIds]: the conversation's snoozed messages.
 */
data class SnoozedItem(
    val conversationId: ConversationId,
    val accountId: AccountId,
    val until: Instant,
    val snoozedAt: Instant?,
    val earlyOnReply: Boolean,
    val subject: String,
    val from: Address?,
    val messageIds: List<MessageId>,
)
