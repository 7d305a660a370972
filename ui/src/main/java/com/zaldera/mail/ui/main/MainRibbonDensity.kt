/*
 * Stores the density picked on the ribbon, copying every other setting as it is.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.Density
import com.zaldera.mail.core.api.MailServices

internal suspend fun setDensityFromRibbon(services: MailServices, d: Density) {
    services.settings.update { it.copy(density = d) }
}
