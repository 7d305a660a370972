/*
 * Orders message summaries newest first: compare passes b's date before a's, reversing natural
 * date order.
 */
package com.zaldera.mail.core.rules

import com.zaldera.mail.core.model.MessageSummary

import kotlin.comparisons.compareValues

private class DateDescendingComparator : Comparator<MessageSummary> {
    override fun compare(
        a: MessageSummary,
        b: MessageSummary,
    ): Int = compareValues(b.date, a.date)
}
