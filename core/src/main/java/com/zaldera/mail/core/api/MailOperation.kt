/*
 * Represents each bulk message action as an immutable value; because the interface is sealed, a
 * when over it can be exhaustive.
 */
package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageId

/**
 * An operation applied to a set of messages.
 */
sealed interface MailOperation {
    /**
     * Shared by every case, so callers can read the affected messages without knowing which case
     * they hold.
     */
    val messageIds: List<MessageId>

    /**
     * The boolean is the state to set, so one case both sets and clears it.
     */
    data class SetSeen(override val messageIds: List<MessageId>, val seen: Boolean) : MailOperation
    data class SetFlagged(override val messageIds: List<MessageId>, val flagged: Boolean) : MailOperation
    data class SetPinned(override val messageIds: List<MessageId>, val pinned: Boolean) : MailOperation
    data class Move(override val messageIds: List<MessageId>, val target: FolderId) : MailOperation
    data class Archive(override val messageIds: List<MessageId>) : MailOperation
    /**
     * permanent defaults to false, so Delete(ids) alone gives the non-permanent form.
     */
    data class Delete(override val messageIds: List<MessageId>, val permanent: Boolean = false) : MailOperation
    data class SetJunk(override val messageIds: List<MessageId>, val junk: Boolean) : MailOperation
    data class SetTab(
        override val messageIds: List<MessageId>,
        val tab: InboxTab,
        val always: Boolean,
    ) : MailOperation
    data class Copy(override val messageIds: List<MessageId>, val target: FolderId) : MailOperation
    /** Apply ([add]) or remove a keyword on the messages. */
    data class SetKeyword(
        override val messageIds: List<MessageId>,
        val keyword: String,
        val add: Boolean,
    ) : MailOperation
}
