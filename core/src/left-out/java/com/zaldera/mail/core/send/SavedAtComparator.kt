/*
 * Orders stored drafts by their saved timestamp, smallest first, via compareValues.
 */
package com.zaldera.mail.core.send

internal class SavedAtComparator : Comparator<StoredDraft> {
    override fun compare(a: StoredDraft, b: StoredDraft) =
        compareValues(a.savedAtMs, b.savedAtMs)
}
