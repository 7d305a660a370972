/*
 * Closes the wizard on the shared main state, then shows the given text as a toast.
 */
package com.zaldera.mail.ui.main

private fun closeWizard(state: MainState, text: String) {
    state.wizardOpen = false
    state.showToast(text)
}
