package com.zaldera.mail.core.classify

import com.zaldera.mail.core.api.ScreenDecision
import com.zaldera.mail.core.api.SenderEntry
import com.zaldera.mail.core.api.TrayChoice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The sender book: an in-memory index of [SenderEntry] values keyed by their
 * pattern, serving the membership lookups (Imbox Tray membership and screening
 * decisions).
 *
 * Lookup order for a sender: the whole-list key `list:<id>` first, then the
 * specific address, then progressively broader domain fallbacks
 * (`@mail.example.com`, `@example.com`, `@com`).
 */
class SenderBook(initial: List<SenderEntry> = emptyList()) {

    private val index = MutableStateFlow<Map<String, SenderEntry>>(index(initial))

    /** All entries, sorted by pattern. */
    private val all = MutableStateFlow(initial.sortedBy { it.pattern })
    val entries: StateFlow<List<SenderEntry>> = all.asStateFlow()

    /**
     * With duplicate patterns, the last entry in the list wins.
     */
    private fun index(list: List<SenderEntry>) = list.associateBy { it.pattern }

    /** Replace the whole book. */
    fun replace(all: List<SenderEntry>) {
        // Between these two updates, lookups already see the new book while entries still holds
        // the old list.
        index.value = index(all)
        this.all.value = all.sortedBy { it.pattern }
    }

    /** Upsert entries by pattern. */
    fun put(changed: Collection<SenderEntry>) {
        if (changed.isEmpty()) return
        val merged = index.value.toMutableMap()
        changed.forEach { merged[it.pattern] = it }
        replace(merged.values.toList())
    }

    /**
     * The query is normalized but stored keys are not, so this finds only entries whose pattern is
     * already stored in normalized form.
     */
    fun entry(pattern: String): SenderEntry? = index.value[normalize(pattern)]

    /** Patterns to look up for one sender: list key, then address, then ever broader domains. */
    fun candidates(email: String, listId: String?): List<String> = buildList(6) {
        listKey(listId)?.let { add(it) }
        val addr = email.trim().lowercase()
        if (addr.isNotEmpty()) add(addr)
        // `user@mail.example.com` → `@mail.example.com`, `@example.com`, `@com`
        var domain = addr.substringAfter('@', "")
        // Each pass drops one leading label, and the last label leaves an empty string, which ends
        // the loop. An address with no '@' gets no domain candidates.
        while (domain.isNotEmpty()) {
            add("@$domain")
            domain = domain.substringAfter('.', "")
        }
    }

    /**
     * The standing Imbox Tray decision for a sender: the FIRST candidate entry
     * that carries a [SenderEntry.tray] choice wins — a specific address beats
     * its domain. Entries without a tray are skipped, not treated as stop points.
     */
    fun trayFor(email: String, listId: String? = null): Pair<SenderEntry, TrayChoice>? {
        // A single snapshot keeps the whole walk on one map even if replace runs meanwhile.
        val book = index.value
        for (pattern in candidates(email, listId)) {
            val entry = book[pattern] ?: continue
            entry.tray?.let { return entry to it }
        }
        return null
    }

    /**
     * The screening decision for a sender: the FIRST candidate carrying a
     * [SenderEntry.screen] decision wins. Mirrors [trayFor] — a specific address
     * beats its domain, entries without a screen decision are skipped rather
     * than stopping the walk.
     *
     * Scoped: an entry whose [SenderEntry.screenAccount] is set only applies to
     * that account (compared case-insensitively); other accounts skip it and
     * continue with broader candidates. A `null` scope applies everywhere.
     */
    fun screenFor(
        email: String,
        listId: String? = null,
        accountEmail: String? = null,
    ): Pair<SenderEntry, ScreenDecision>? {
        val book = index.value
        val account = accountEmail?.lowercase()
        for (pattern in candidates(email, listId)) {
            val entry = book[pattern] ?: continue
            val screen = entry.screen ?: continue
            val scope = entry.screenAccount
            // When no account is given, account is null, so a scoped entry is always skipped and
            // the walk falls through to broader candidates.
            if (scope != null && scope.lowercase() != account) continue
            return entry to screen
        }
        return null
    }

    companion object {
        /** `List-Id` → `list:<id>` key (bracketed id preferred, raw value fallback). */
        fun listKey(listId: String?): String? {
            val raw = listId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // For `"News" <news.example.org>` the key becomes `list:news.example.org`. Without
            // brackets, the whole value is filtered instead.
            val id = Regex("<([^>]+)>").find(raw)?.groupValues?.get(1) ?: raw
            val clean = id.trim().lowercase().filter { it.isLetterOrDigit() || it in "._-+" }.take(200)
            return clean.takeIf { it.isNotEmpty() }?.let { "list:$it" }
        }

        fun normalize(pattern: String): String {
            val p = pattern.trim().lowercase()
            if (p.startsWith("list:")) return p
            // A bare domain such as "example.com" becomes "@example.com".
            return if ('@' in p) p else "@$p"
        }

        /** Merge two snapshots; newer `decidedAt` wins, ties → greater decidedBy. */
        fun merge(a: List<SenderEntry>, b: List<SenderEntry>): List<SenderEntry> {
            val out = LinkedHashMap<String, SenderEntry>()
            (a + b).forEach { e ->
                val cur = out[e.pattern]
                // Only a strictly newer entry replaces the current one, so an exact tie keeps the
                // entry from a. A null decidedBy compares as empty, so "x" beats null at equal
                // decidedAt.
                if (cur == null || e.newer(than = cur)) out[e.pattern] = e
            }
            return out.values.sortedBy { it.pattern }
        }

        private fun SenderEntry.newer(than: SenderEntry): Boolean =
            decidedAt > than.decidedAt ||
                (decidedAt == than.decidedAt && decidedBy.orEmpty() > than.decidedBy.orEmpty())
    }
}
