package com.zaldera.mail.core.classify

/**
 * Per-decision screening context: the cutoff, the let-in flags, the
 * domains to let in, and the user's own addresses.
 */
data class ScreeningConfig(
    val since: Long,
    val letInWritten: Boolean = true,
    val letInDomains: Set<String> = emptySet(),
    val letInCodes: Boolean = true,
    val ownAddresses: Set<String> = emptySet(),
)
