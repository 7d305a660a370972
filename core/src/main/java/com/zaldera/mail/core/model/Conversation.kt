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

/**
 * The list row of a conversation: subject and account come from the newest of [matches], counts,
 * flags and folders from the whole [thread] (the matches themselves when it is unknown), pinned
 * from the matches only.
 */
fun conversationOf(matches: List<MessageSummary>, thread: List<MessageSummary> = matches): Conversation {
    val latest = matches.maxBy { it.date }
    return Conversation(
        id = latest.conversationId,
        accountId = latest.accountId,
        subject = latest.subject,
        latest = latest,
        participants = thread.map { it.from }.distinctBy { it.email.lowercase() },
        messageCount = thread.size,
        unreadCount = thread.count { !it.flags.seen },
        hasAttachments = thread.any { it.hasAttachments },
        flagged = thread.any { it.flags.flagged },
        pinned = matches.any { it.pinned },
        folderIds = thread.map { it.folderId }.toSet(),
        hasDraft = thread.any { it.flags.draft },
    )
}
