/*
 * Flips the saved theme mode to the opposite of what the current colors show, through a settings
 * update.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.ThemeMode
import com.zaldera.mail.designsystem.OneBColors

private suspend fun toggleThemeMode(services: MailServices, colors: OneBColors) {
    services.settings.update { settings ->
        settings.copy(
            themeMode = if (colors.isDark) ThemeMode.LIGHT else ThemeMode.DARK,
        )
    }
}
