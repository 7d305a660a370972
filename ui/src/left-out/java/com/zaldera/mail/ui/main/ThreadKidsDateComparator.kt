package com.zaldera.mail.ui.main

import com.zaldera.mail.core.model.MessageSummary

/**
 * Orders message summaries by date, newest first.
 */
class ThreadKidsDateComparator : Comparator<MessageSummary> {
    /**
     * Comparing b to a reverses the natural order, so the latest date comes first.
     */
    override fun compare(a: MessageSummary, b: MessageSummary): Int = compareValues(b.date, a.date)
}
