/*
 * Orders follow-up items by due time, with the earliest due first.
 */
package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.api.FollowUpItem

internal class DueDateComparator<T> : Comparator<FollowUpItem> {
  override fun compare(a: FollowUpItem, b: FollowUpItem): Int = compareValues(a.due, b.due)
}
