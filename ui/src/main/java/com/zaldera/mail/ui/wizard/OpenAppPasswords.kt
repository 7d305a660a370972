package com.zaldera.mail.ui.wizard

import com.zaldera.mail.ui.reader.SystemActions

/**
 * Opens the Google account page where App Passwords are created.
 */
internal class OpenAppPasswords {
    suspend fun run() = SystemActions.browse("https://myaccount.google.com/apppasswords")
}
