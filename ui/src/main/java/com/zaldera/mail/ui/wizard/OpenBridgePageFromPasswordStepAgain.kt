package com.zaldera.mail.ui.wizard

import com.zaldera.mail.ui.reader.SystemActions

/** Opens the Proton Bridge information page from the second link in the password step. */
internal suspend fun openBridgePageFromPasswordStepAgain() {
    // Opens the same page as the first link, so change both together.
    SystemActions.browse("https://proton.me/mail/bridge")
}
