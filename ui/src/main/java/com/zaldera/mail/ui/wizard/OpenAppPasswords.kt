/*
 * Hands the Google app-password page's address to SystemActions.browse; run suspends until that
 * call finishes and returns its result.
 */
package com.zaldera.mail.ui.wizard

import com.zaldera.mail.core.accounts.AppPasswords
import com.zaldera.mail.ui.reader.SystemActions

internal class OpenAppPasswords {
    suspend fun run() = SystemActions.browse(AppPasswords.GOOGLE_APP_PASSWORDS_URL)
}
