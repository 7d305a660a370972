/*
 * Hands the Google two-step settings address to SystemActions.browse; run suspends until that call
 * finishes and returns its result.
 */
package com.zaldera.mail.ui.wizard

import com.zaldera.mail.core.accounts.AppPasswords
import com.zaldera.mail.ui.reader.SystemActions

internal class OpenTwoStepSettings {
    suspend fun run() = SystemActions.browse(AppPasswords.GOOGLE_TWO_STEP_URL)
}
