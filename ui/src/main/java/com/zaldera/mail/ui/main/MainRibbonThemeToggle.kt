/*
 * Writes a theme mode picked from the ribbon's boolean into settings, copying other settings
 * unchanged.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.ThemeMode

internal suspend fun setThemeFromRibbon(services: MailServices, dark: Boolean) {
    services.settings.update {
        it.copy(theme = if (dark) ThemeMode.LIGHT else ThemeMode.DARK)
    }
}
