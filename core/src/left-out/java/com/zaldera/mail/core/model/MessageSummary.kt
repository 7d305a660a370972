package com.zaldera.mail.core.model

import java.time.Instant

/**
 * List-row projection.
 */
data class MessageSummary(
    val id: MessageId,
    val accountId: AccountId,
    val folderId: FolderId,
    val conversationId: ConversationId,
    val uid: Long?,
    val headerMessageId: String?,
    val from: Address,
    val to: List<Address>,
    val cc: List<Address> = emptyList(),
    val subject: String,
    val preview: String,
    val date: Instant,
    val flags: Flags = Flags(),
    val hasAttachments: Boolean = false,
    val size: Long = 0,
    /** Whether the message is pinned. */
    val pinned: Boolean = false,
    /** Inbox tab classification, or null when none is set. */
    val tab: InboxTab? = null,
)
