/*
 * Keeps list-header rows in memory, keyed by message id, and answers each query by reading the
 * current snapshot of the store's state. putListHeaders is the only writer. listMessages joins
 * rows with messages and folders. unscanned finds messages that still lack a row. pruneListHeaders
 * drops rows whose message has left the store.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.ListHeaderRow
import com.zaldera.mail.core.api.ListHeaderStore
import com.zaldera.mail.core.api.ListMessage
import com.zaldera.mail.core.api.NEWSLETTER_ROLES
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.MessageId

import java.util.concurrent.ConcurrentHashMap

/**
 * An in-memory [ListHeaderStore] over [FakeMailStore]; only messages whose
 * folder has a newsletter role are listed.
 */
class MemoryListHeaderStore(private val store: FakeMailStore) : ListHeaderStore {
    /**
     * A later row for the same message id replaces the earlier one.
     */
    val rows = ConcurrentHashMap<MessageId, ListHeaderRow>()

    override suspend fun putListHeaders(rows: List<ListHeaderRow>) {
        for (r in rows) this.rows[r.messageId] = r
    }

    override suspend fun listMessages(): List<ListMessage> {
        val state = store.state.value
        // Only rows marked as list mail are considered; rows whose message or folder is no longer
        // in the snapshot, or whose folder has no role, are dropped.
        return rows.values.filter { it.isList }.mapNotNull { r ->
            val message = state.messages[r.messageId] ?: return@mapNotNull null
            val folder = state.folders[message.folderId] ?: return@mapNotNull null
            val role = folder.role ?: return@mapNotNull null
            if (role !in NEWSLETTER_ROLES) return@mapNotNull null
            ListMessage(
                messageId = message.id,
                accountId = message.accountId,
                folderId = message.folderId,
                role = role,
                uid = message.uid,
                fromEmail = message.from.email,
                fromName = message.from.name,
                date = message.date,
                seen = message.flags.seen,
                listId = r.listId,
                listUnsubscribe = r.listUnsubscribe,
                oneClick = r.oneClick,
            )
        }
    }

    /**
     * Highest uids come first. For example, uids 5, 9 and 7 with limit 2 give 9 then 7. The `!!`
     * cannot fail because the filter already excludes messages without a uid.
     */
    override suspend fun unscanned(folderId: FolderId, limit: Int): List<Pair<MessageId, Long>> =
        store.state.value.messages.values
            .filter { it.folderId == folderId && it.uid != null && !rows.containsKey(it.id) }
            .sortedByDescending { it.uid }
            .take(limit)
            .map { it.id to it.uid!! }

    /**
     * Unlike unscanned, this counts every message in the folder, including those that already have
     * a row.
     */
    override suspend fun recentUids(folderId: FolderId, limit: Int): List<Long> =
        store.state.value.messages.values
            .filter { it.folderId == folderId }
            .mapNotNull { it.uid }
            .sortedDescending()
            .take(limit)

    override suspend fun pruneListHeaders() {
        val live = store.state.value.messages.keys
        // Removing keys through the key view removes the entries from the map itself.
        rows.keys.removeIf { it !in live }
    }
}
