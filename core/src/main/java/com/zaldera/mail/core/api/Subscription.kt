package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId

import java.time.Duration
import java.time.Instant

/**
 * One subscription as the app keeps it: a recurring sender, aggregated per list id
 * over a trailing window.
 */
data class Subscription(
    /** Stable identity of the subscription. */
    val key: String,
    val accountId: AccountId,
    /** The List-Id value, may be null. */
    val listId: String?,
    val display: String,
    val fromAddress: String,
    val firstSeen: Instant,
    val lastSeen: Instant,
    /** How many of the sender's messages fall in the trailing [WINDOW]. */
    val count90d: Int,
    /** How many of those were read (used for the open percentage). */
    val seen90d: Int,
    /** Total message count. */
    val totalMessages: Int,
    val method: UnsubscribeMethod,
    val website: String? = null,
    val mailto: String? = null,
    val status: SubscriptionStatus = SubscriptionStatus.ACTIVE,
    /** When the status last changed. */
    val statusAt: Instant? = null,
    /** Whether the user chose to keep this subscription. */
    val kept: Boolean = false,
) {
    /** messages/month from the 90-day count (3-month window). */
    val perMonth: Int get() = if (count90d == 0) 0 else maxOf(1, Math.round(count90d / 3.0).toInt())

    /** Percent of the sender's messages opened over the window. */
    val openPercent: Int get() = if (count90d == 0) 0 else Math.round((seen90d * 100.0) / count90d).toInt()

    /** A recurring sender whose messages are rarely opened. */
    val rarelyOpened: Boolean get() = count90d >= 2 && openPercent <= RARELY_OPENED_PERCENT

    /** Unsubscribed, including senders that are still sending afterwards. */
    val unsubscribed: Boolean
        get() = status == SubscriptionStatus.UNSUBSCRIBED || status == SubscriptionStatus.STILL_SENDING

    /**
     * perMonth divides by a fixed 3 months to match WINDOW, so changing WINDOW without that
     * divisor skews it. For example, count90d 4 gives 1, and count90d 1 is raised from 0 to 1.
     * RARELY_OPENED_PERCENT is inclusive: 1 read out of 10 gives 10 percent and counts as rarely
     * opened, but only once count90d is at least 2.
     */
    companion object {
        /** The recent-aggregation window (the 90-day analysis). */
        val WINDOW: Duration = Duration.ofDays(90)

        /** Grace period after unsubscribing. */
        val GRACE: Duration = Duration.ofDays(7)

        /** "Rarely opened" ≤ this openPercent. */
        const val RARELY_OPENED_PERCENT = 10
    }
}
