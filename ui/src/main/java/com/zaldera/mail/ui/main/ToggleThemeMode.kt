package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.ThemeMode
import com.zaldera.mail.designsystem.OneBColors

/**
 * Flips between Light and Dark based on what's currently shown, saving the
 * new explicit choice.
 */
internal suspend fun toggleThemeMode(services: MailServices, colors: OneBColors) {
    // Decides from the rendered colors rather than the stored mode, so the saved choice is always
    // the opposite of what is shown.
    services.settings.update {
        it.copy(theme = if (colors.isDark) ThemeMode.LIGHT else ThemeMode.DARK)
    }
}
