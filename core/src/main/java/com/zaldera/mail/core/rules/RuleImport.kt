package com.zaldera.mail.core.rules

/** The result of importing rules. */
data class RuleImport(
    val imported: Int,
    val paused: Int,
    val skippedAccounts: List<String>,
    val profiles: Int,
)
