/*
 * Turns the pro features setting on or off by updating a copy of the stored settings.
 */
package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.api.MailServices

private suspend fun updateProBadges(services: MailServices, enabled: Boolean) {
    services.settings.update { it.copy(proFeaturesEnabled = enabled) }
}
