/*
 * Orders stored drafts by outbox send time; drafts without an outbox sort first.
 */
package com.zaldera.mail.core.send

internal class OutboxSendTimeComparator : Comparator<StoredDraft> {
    override fun compare(a: StoredDraft, b: StoredDraft) =
        compareValues(a.outbox?.sendAtMs, b.outbox?.sendAtMs)
}
