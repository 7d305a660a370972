package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.api.MailServices

suspend fun setNotificationsEnabled(services: MailServices, v: Boolean) {
    // Copies the settings passed to update, changing only notifications.
    services.settings.update { it.copy(notifications = v) }
}
