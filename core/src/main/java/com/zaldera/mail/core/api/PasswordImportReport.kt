package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId

/** The result of an import: which accounts got a password, which didn't, and why if the import failed. */
data class PasswordImportReport(
    /** Accounts that now have a saved password. */
    val saved: Set<AccountId>,
    /** Accounts the export had no password for. */
    val missing: Set<AccountId>,
    /** Set when the import failed outright; null otherwise. */
    val problem: PasswordProblem?,
    /** Extra context for [problem]. */
    val detail: String? = null,
    /** Raw counts: logins found in the export and how many of them could be decrypted. */
    val loginsFound: Int = 0,
    val decrypted: Int = 0,
)
