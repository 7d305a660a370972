package com.zaldera.mail.ui.main

/** Which special-folder bucket is selected. */
enum class SpecialView {
    /**
     * Only SUBSCRIPTIONS, SCREENER and IN_A_ROW are full; a new value stays two-column unless
     * added to full.
     */
    SCHEDULED, SNOOZED, SUBSCRIPTIONS, SCREENER, LATER, ASIDE, WAITING, IN_A_ROW;

    /**
     * Re-layout the base panel full-width — Screener, Subscriptions, and
     * In a row. The other views keep the two-column layout.
     */
    val full: Boolean get() = this == SUBSCRIPTIONS || this == SCREENER || this == IN_A_ROW
}
