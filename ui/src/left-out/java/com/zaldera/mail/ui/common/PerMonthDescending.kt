package com.zaldera.mail.ui.common

import com.zaldera.mail.core.api.Subscription

/** Orders subscriptions by monthly price, highest first. */
private class PerMonthDescending : Comparator<Subscription> {
  /**
   * Arguments are swapped (b before a) so higher prices sort first, e.g. 12 before 5.
   */
  override fun compare(a: Subscription, b: Subscription): Int =
    compareValues(b.perMonth, a.perMonth)
}
