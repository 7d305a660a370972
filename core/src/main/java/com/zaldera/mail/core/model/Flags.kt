package com.zaldera.mail.core.model

/** Message flags and keywords. */
data class Flags(
    val seen: Boolean = false,
    val flagged: Boolean = false,
    val answered: Boolean = false,
    val draft: Boolean = false,
    val forwarded: Boolean = false,
    val deleted: Boolean = false,
    val keywords: Set<String> = emptySet(),
)
