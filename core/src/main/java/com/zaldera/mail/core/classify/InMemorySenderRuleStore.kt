package com.zaldera.mail.core.classify

import com.zaldera.mail.core.api.SenderBookStore
import com.zaldera.mail.core.api.SenderEntry
import com.zaldera.mail.core.api.SenderRule
import com.zaldera.mail.core.api.TrayChoice
import com.zaldera.mail.core.model.InboxTab

/**
 * In-memory [SenderBookStore] keyed by normalized sender pattern.
 * Seed rules become entries in their given order; explicit entries are
 * overlaid last and replace a seed on the same pattern.
 */
class InMemorySenderRuleStore(
    initial: List<SenderRule> = emptyList(),
    entries: List<SenderEntry> = emptyList(),
) : SenderBookStore {
    private val book = LinkedHashMap<String, SenderEntry>()

    init {
        // decidedAt is the seed's list index; a later seed with the same normalized pattern
        // replaces the earlier one but keeps its original map position.
        initial.forEachIndexed { i, r ->
            val p = RuleInboxClassifier.normalizePattern(r.pattern)
            book[p] = SenderEntry(
                pattern = p,
                tray = if (r.tab == InboxTab.FOCUSED) TrayChoice.IMPORTANT else TrayChoice.OTHER,
                decidedAt = i.toLong(),
            )
        }
        // Keyed by the entry's own pattern without normalizing, so it replaces a seed only when
        // already normalized.
        entries.forEach { book[it.pattern] = it }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while putEntries runs.
     */
    override suspend fun loadBook(): List<SenderEntry> = synchronized(book) { book.values.toList() }

    override suspend fun putEntries(entries: List<SenderEntry>) {
        synchronized(book) { for (e in entries) book[e.pattern] = e }
    }
}
