package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.api.MailServices

/**
 * Writes the Pro badges flag to the app settings.
 */
internal suspend fun updateProBadges(services: MailServices, enabled: Boolean) {
    // Copies the current settings, changing only showProBadges and keeping every other field.
    services.settings.update { it.copy(showProBadges = enabled) }
}
