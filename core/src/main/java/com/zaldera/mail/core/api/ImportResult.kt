package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId

/**
 * The outcome of an account import.
 *
 * - [imported] — accounts that were added.
 * - [withPassword] — subset with a password.
 * - [needPassword] — subset with no password.
 * - [needsSignIn] — subset that needs a sign-in.
 * - [alreadyPresent] — records that already existed.
 */
data class ImportResult(
    val imported: List<AccountId>,
    val withPassword: Set<AccountId>,
    val needPassword: Set<AccountId>,
    val needsSignIn: Set<AccountId>,
    val alreadyPresent: List<String>,
    /** Password import report, if any. */
    val passwords: PasswordImportReport? = null,
)
