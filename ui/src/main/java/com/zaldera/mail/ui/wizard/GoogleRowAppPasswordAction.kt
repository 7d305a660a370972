package com.zaldera.mail.ui.wizard

import com.zaldera.mail.core.model.Account

/** Switch one import-result row to the App Password path, then hand off. */
internal class GoogleRowAppPasswordAction(
    private val importState: ImportState,
    private val account: Account,
    private val onAppPassword: () -> Unit,
) {
    suspend fun run() {
        // The state switches before the handoff, so onAppPassword already sees the App Password
        // path.
        importState.switchToAppPassword(account.id)
        onAppPassword()
    }
}
