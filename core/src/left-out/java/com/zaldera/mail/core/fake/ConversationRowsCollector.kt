/*
 * Maps each upstream store state to Conversation rows and emits them: messages matching the query
 * are grouped by conversation id or kept one per row, then sorted with pinned rows first, then by
 * date, and cut to limit.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.SortOrder

import kotlinx.coroutines.flow.FlowCollector

/** Turns each store state into the sorted, limited conversation rows matching the query. */
internal class ConversationRowsCollector<T>(
    private val downstream: FlowCollector<List<Conversation>>,
    private val query: ConversationQuery,
    private val limit: Int,
    private val store: FakeMailStore,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The type parameter is unchecked, so every emitted value must be a FakeMailStore.State or
        // the cast throws.
        val state = value as FakeMailStore.State
        val hits = state.messages.values.filter { store.matches(state, it, query) }
        val rows: List<Conversation> = if (query.threaded) {
            // One row per conversation id, where latest is the newest matching message, so a newer
            // reply that does not match never becomes latest.
            hits.groupBy { it.conversationId }.map { (cid, inScope) ->
                val latest = inScope.maxBy { it.date }
                // Fall back to the matching messages when the full thread is unknown.
                val thread = store.threadMessages(state, cid).ifEmpty { inScope }
                // Counts, flags and folders cover the whole thread, but pinned covers only
                // matching messages; a three-message thread with one hit gives messageCount 3.
                Conversation(
                    id = cid,
                    accountId = latest.accountId,
                    subject = latest.subject,
                    latest = latest,
                    participants = thread.map { it.from }.distinctBy { p -> p.email.lowercase() },
                    messageCount = thread.size,
                    unreadCount = thread.count { !it.flags.seen },
                    hasAttachments = thread.any { it.hasAttachments },
                    flagged = thread.any { it.flags.flagged },
                    pinned = inScope.any { it.pinned },
                    folderIds = thread.map { it.folderId }.toSet(),
                    hasDrafts = thread.any { it.flags.draft },
                )
            }
        } else {
            // Each matching message becomes its own row, so two hits from one conversation give
            // two rows with the same id.
            hits.map { m ->
                Conversation(
                    id = m.conversationId, accountId = m.accountId, subject = m.subject,
                    latest = m, participants = listOf(m.from), messageCount = 1,
                    unreadCount = if (m.flags.seen) 0 else 1, hasAttachments = m.hasAttachments,
                    flagged = m.flags.flagged, pinned = m.pinned, folderIds = setOf(m.folderId),
                    hasDrafts = m.flags.draft,
                )
            }
        }
        val byDate = if (query.sort == SortOrder.NEWEST_FIRST) {
            compareByDescending<Conversation> { it.latest.date }
        } else {
            compareBy { it.latest.date }
        }
        // Sorting descending on the Boolean puts pinned rows first, ahead of newer unpinned ones.
        // The limit is applied only after sorting, and a negative limit makes take throw.
        val sorted = rows.sortedWith(compareByDescending<Conversation> { it.pinned }.then(byDate)).take(limit)
        downstream.emit(sorted)
    }
}
