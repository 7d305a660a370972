/*
 * Stores the chosen density in settings; copy leaves all other fields unchanged.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.Density

suspend fun applyDensity(services: MailServices, d: Density) {
    services.settings.update { it.copy(density = d) }
}
