package com.zaldera.mail.ui.wizard

import androidx.compose.runtime.MutableState

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.ui.common.GoogleSignIn

/** Run the Google sign-in for one import-result row. */
internal class GoogleRowSignInAction(
    private val services: MailServices,
    private val importState: ImportState,
    private val account: Account,
    private val outcome: MutableState<GoogleSignIn.Outcome?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        // Prefer the state's current copy of the account, falling back to the row's own.
        val acct = importState.account(account.id) ?: account
        // busy is cleared only after signIn returns. The outcome is published first, so the row
        // never looks idle without a result.
        val r = GoogleSignIn.signIn(services, acct)
        outcome.value = r
        busy.value = false
    }
}
