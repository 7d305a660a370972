package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Read side of the mail store.
 */
interface MailStore {
    fun folders(): Flow<List<Folder>>
    /**
     * Scoped to one account, unlike the no-argument overload.
     */
    fun folders(accountId: AccountId): Flow<List<Folder>>
    /**
     * Null is emitted when no folder matches id.
     */
    fun folder(id: FolderId): Flow<Folder?>

    /** Unread message count for a mailbox / inbox tab. */
    fun unreadCount(mailbox: MailboxSelector, tab: InboxTab? = null): Flow<Int>

    /**
     * limit caps how many conversations are emitted. conversationCount reports the total match
     * count regardless of limit, so a pager can compare the two; by default that count is null.
     */
    fun conversations(query: ConversationQuery, limit: Int): Flow<List<Conversation>>

    /** Total rows matching the query (page-size independent); the default emits null. */
    fun conversationCount(query: ConversationQuery): Flow<Int?> = flowOf(null)

    /** Messages belonging to a conversation. */
    fun conversationMessages(id: ConversationId): Flow<List<MessageSummary>>

    fun message(id: MessageId): Flow<MessageSummary?>
    /**
     * Null means the store holds no body for this id; MailSync.loadBody fetches one if needed.
     */
    fun body(id: MessageId): Flow<MessageBody?>
}
