package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.Pile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the combined pile rows: builds an item for each row and publishes
 * them to [ImapPileService.itemsFlow], oldest first.
 */
internal class ImapPileCollector(
    private val service: ImapPileService,
    private val scope: CoroutineScope,
) : FlowCollector<List<Pair<ConversationId, Pile>>> {
    override suspend fun emit(rows: List<Pair<ConversationId, Pile>>) {
        // A row whose item fails to load is skipped; the rest are still published.
        val items = rows.mapNotNull { (id, pile) -> scope.runCatching { service.item(id, pile) }.getOrNull() }
        // Rows with no since time sort by their latest message date instead; each emission
        // replaces the whole published list rather than adding to it.
        service.itemsFlow.value = items.sortedBy { it.since ?: it.latest.date }
    }
}
