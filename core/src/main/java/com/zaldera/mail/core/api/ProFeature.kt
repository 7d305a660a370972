package com.zaldera.mail.core.api

/** Pro feature names. */
enum class ProFeature {
    /**
     * Only SCREENER through FOLLOW_UP report calm as true; all entries above report false.
     */
    TEMPLATES,
    SEND_LATER,
    SNOOZE,
    RULES,
    NEWSLETTERS,
    THEMES,
    /** The calm inbox's features. */
    SCREENER,
    TRAYS,
    PILES,
    FOLLOW_UP;

    /** True for the calm inbox's features. */
    val calm: Boolean get() = this == SCREENER || this == TRAYS || this == PILES || this == FOLLOW_UP
}
