/*
 * Orders message summaries by ascending date through compareValues, so earlier messages sort
 * first.
 */
package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.model.MessageSummary

import kotlin.comparisons.compareValues

private class MessageDateComparator<T> : Comparator<MessageSummary> {
    override fun compare(a: MessageSummary, b: MessageSummary): Int =
        compareValues(a.date, b.date)
}
