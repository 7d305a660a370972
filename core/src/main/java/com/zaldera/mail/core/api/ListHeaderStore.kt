package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.MessageId

/**
 * Access to the stored list headers of cached messages.
 */
interface ListHeaderStore {
    /** Messages in `folderId` whose list headers have not been scanned yet, at most `limit`. */
    suspend fun unscanned(folderId: FolderId, limit: Int): List<Pair<MessageId, Long>>

    /** Recent cached UIDs for `folderId`, at most `limit`. */
    suspend fun recentUids(folderId: FolderId, limit: Int): List<Long>

    /**
     * Stores the parsed list headers of each given message, one row per message.
     */
    suspend fun putListHeaders(rows: List<ListHeaderRow>)
    /**
     * Returns cached message rows for list aggregation, with the listId, listUnsubscribe and
     * oneClick fields of ListHeaderRow.
     */
    suspend fun listMessages(): List<ListMessage>

    /** Prunes stored list headers. */
    suspend fun pruneListHeaders()
}
