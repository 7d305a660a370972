@file:JvmName("MessageRowsKt")

package com.zaldera.mail.store

/**
 * Collapses rows for the thread view: rows with a non-empty role outside
 * [MessageRows.HIDDEN_ROLES] win; if none are visible, all rows show. Duplicates sharing
 * a key collapse to one, preferring a non-Sent copy. The result is sorted by [date].
 */
fun <T> threadView(
    rows: List<T>,
    role: (T) -> String,
    key: (T) -> String,
    date: (T) -> Long?
): List<T> {
    val visible = rows.filter {
        val r = role(it)
        r.isNotEmpty() && r !in MessageRows.HIDDEN_ROLES
    }
    // If every row is hidden or has no role, all rows show, so the thread view never comes back
    // empty.
    val chosen = visible.ifEmpty { rows }
    val deduped = LinkedHashMap<String, T>()
    for (m in chosen) {
        val k = key(m)
        val existing = deduped[k]
        // Replace a Sent copy with a non-Sent one; otherwise keep the first seen.
        if (existing == null || role(existing) == "SENT" && role(m) != "SENT") {
            deduped[k] = m
        }
    }
    // Null dates sort first. Equal dates keep first-seen key order, since sortedBy is stable.
    return deduped.values.sortedBy { date(it) }
}
