package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId

/**
 * The plan of an import: the accounts, the subset that needs an app password, and one reason string
 * per skipped record. [origins] maps each imported account id to the client it came from.
 */
data class ImportPlan(
    val accounts: List<Account>,
    val needsAppPassword: Set<AccountId>,
    val skipped: List<String>,
    /** Accounts that were skipped with details. */
    val skippedAccounts: List<SkippedAccount> = emptyList(),
    /** AccountId → origin for this import's accounts. */
    val origins: Map<AccountId, ImportOrigin> = emptyMap(),
)
