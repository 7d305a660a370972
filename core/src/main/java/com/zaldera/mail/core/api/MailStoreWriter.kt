package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary

/** Write side of the mail store. */
interface MailStoreWriter {
    /**
     * block runs with this writer as receiver, so its writes share one transaction; the block's
     * result is returned.
     */
    suspend fun <T> transaction(block: suspend MailStoreWriter.() -> T): T

    /** Release reclaimable memory after a write step; does nothing by default. */
    suspend fun releaseMemory() = Unit

    suspend fun replaceFolders(accountId: AccountId, folders: List<Folder>)
    suspend fun folderSyncState(folderId: FolderId): FolderSyncState?
    suspend fun saveFolderSyncState(state: FolderSyncState)

    /** Messages plus their threading headers (not part of the public [MessageSummary]). */
    suspend fun upsertMessages(records: List<MessageRecord>)
    /**
     * transform is a plain, non-suspending function, so it cannot call back into the store while
     * messages are being updated.
     */
    suspend fun updateMessages(ids: Collection<MessageId>, transform: (MessageSummary) -> MessageSummary)
    suspend fun removeMessages(ids: Collection<MessageId>)

    /** UID → message id for one folder. */
    suspend fun messageIdsByUid(folderId: FolderId): Map<Long, MessageId>
    /**
     * Stored separately from upsertMessages, keyed by the body's message id.
     */
    suspend fun putBody(body: MessageBody)

    // Conversation re-threading inputs.
    suspend fun reassignConversations(assignments: Map<MessageId, ConversationId>)
    /**
     * Re-threading reads these headers and the current mapping below, then writes changes through
     * reassignConversations.
     */
    suspend fun threadingHeaders(accountId: AccountId): List<Pair<MessageId, ThreadingHeaders>>
    suspend fun conversationAssignments(accountId: AccountId): Map<MessageId, ConversationId>
}
