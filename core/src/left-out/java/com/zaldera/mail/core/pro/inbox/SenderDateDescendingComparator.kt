/*
 * Orders screener senders newest first by passing the dates to compareValues in swapped order.
 */
package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.api.ScreenerSender

import kotlin.comparisons.compareValues

private class SenderDateDescendingComparator<T> : Comparator<ScreenerSender> {
    override fun compare(a: ScreenerSender, b: ScreenerSender): Int = compareValues(b.date, a.date)
}
