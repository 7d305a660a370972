package com.zaldera.mail.ui.wizard

import androidx.compose.runtime.Composable

/**
 * Shows the account wizard, handing the close callback through to it.
 */
@Composable
fun AccountWizardClosable(onClose: () -> Unit) {
    // Passes onClose unchanged, so AccountWizard alone decides when closing happens.
    AccountWizard(onClose)
}
