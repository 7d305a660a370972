package com.zaldera.mail.ui.main

/** Closes the account wizard and shows [text] as a toast. */
internal fun closeWizard(state: MainState, text: String) {
    // The toast shows even if the wizard was already closed.
    state.wizardOpen = false
    state.showToast(text)
}
