package com.zaldera.mail.ui.main

import androidx.compose.runtime.State

import com.zaldera.mail.core.model.Account
import com.zaldera.mail.ui.common.GoogleSignIn

/** Kick off re-auth for the first Google account. */
private fun reauthGoogleAccount(accounts: State<List<Account>>, state: MainState) {
    // Only the first Google account is prompted; with none, the prompt stays unchanged.
    accounts.value.firstOrNull { GoogleSignIn.isGoogle(it) }
        ?.let { state.accountPrompt = AccountPrompt.Reauth(it.id) }
}
