/*
 * Sets snoozeEnabled to v by copying the current settings, leaving other fields unchanged.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices

suspend fun snoozeSettingsUpdate(services: MailServices, v: Boolean) {
    services.settings.update { it.copy(snoozeEnabled = v) }
}
