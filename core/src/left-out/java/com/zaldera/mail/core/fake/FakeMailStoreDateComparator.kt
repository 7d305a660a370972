/*
 * Orders message summaries by ascending date through compareValues, so the earlier date sorts
 * first and equal dates compare as zero.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.model.MessageSummary
import java.util.Comparator
import kotlin.comparisons.compareValues

class FakeMailStoreDateComparator<T> : Comparator<MessageSummary> {
    override fun compare(
        a: MessageSummary,
        b: MessageSummary,
    ): Int = compareValues(a.date, b.date)
}
