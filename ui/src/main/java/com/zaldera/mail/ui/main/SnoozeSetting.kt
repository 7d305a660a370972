package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices

/** Stores the snooze toggle chosen in the snooze menu. */
suspend fun setSnoozeEnabled(services: MailServices, enabled: Boolean) {
    // Copies the current settings, so only snoozeEarlyOnReply changes and other fields keep their
    // values.
    services.settings.update { it.copy(snoozeEarlyOnReply = enabled) }
}
