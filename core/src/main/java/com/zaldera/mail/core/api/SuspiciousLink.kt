package com.zaldera.mail.core.api

/**
 * A link in a message whose visible text and real target don't match.
 */
data class SuspiciousLink(
    val visibleText: String,
    val target: String,
)
