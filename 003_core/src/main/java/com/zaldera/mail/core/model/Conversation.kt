package com.zaldera.mail.core.model

import java.time.Instant

/**
 * A thread of messages. [latest] is the summary of its most recent message.
 */
data class Conversation(
    val id: ConversationId,
    val accountId: AccountId,
    val subject: String,
    val latest: MessageSummary,
    val participants: List<Address>,
    val messageCount: Int,
    val unreadCount: Int,
    val hasAttachments: Boolean,
    val flagged: Boolean,
    val pinned: Boolean,
    val folderIds: Set<FolderId>,
    /** True when this conversation contains a draft. */
    val hasDraft: Boolean = false,
) {
    /**
     * Read through latest, so this date can never disagree with the newest message's summary.
     */
    val date: Instant get() = latest.date
    /**
     * Any unread count above zero makes the whole thread unread.
     */
    val isUnread: Boolean get() = unreadCount > 0
}
