package com.zaldera.mail.ui.main

import androidx.compose.runtime.State

import com.zaldera.mail.core.model.Account
import com.zaldera.mail.ui.common.GoogleSignIn

/**
 * Prompts reauthorization for the first Google account in [accounts], if
 * there is one.
 */
internal fun promptGoogleReauth(accounts: State<List<Account>>, state: MainState) {
    // Only the first Google account is prompted; with none, accountPrompt keeps its current value.
    accounts.value.firstOrNull(GoogleSignIn::isGoogle)?.let {
        state.accountPrompt = AccountPrompt.Reauth(it.id)
    }
}
