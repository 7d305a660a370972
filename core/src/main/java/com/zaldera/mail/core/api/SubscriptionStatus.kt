package com.zaldera.mail.core.api

/** Lifecycle of a subscription. */
enum class SubscriptionStatus {
    /** Actively sending. */
    ACTIVE,
    /** Unsubscribe fired or the user marked it. */
    UNSUBSCRIBED,
    /** User said they'd finish on the website. */
    FINISH_ON_WEBSITE,
    /** Still sending after unsubscribing. */
    STILL_SENDING,
}
