package com.zaldera.mail.core.api

/** Approval policy: domain-wide, per-account, and by list. */
data class ScreenerScope(
    val wholeDomain: Boolean = false,
    val onlyThisAccount: Boolean = false,
    val byList: Boolean = false,
)
