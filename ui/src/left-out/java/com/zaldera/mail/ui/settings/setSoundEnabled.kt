/*
 * Turns notification sound on or off, leaving all other settings unchanged.
 */
package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.api.MailServices

suspend fun setSoundEnabled(services: MailServices, v: Boolean) {
    services.settings.update { it.copy(notificationSound = v) }
}
