package com.zaldera.mail.core.api

/** How large the reading surface text renders, from small to extra large. */
enum class ReadingSize {
    /**
     * Entries run small to large, so ordinal comparison also orders sizes.
     */
    S,
    M,
    L,
    XL,
}
