/*
 * Stores a theme mode in settings by copying the current settings value.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.ThemeMode

suspend fun applyDarkTheme(services: MailServices, dark: Boolean) {
        // The copy call keeps every other settings field as it was.
        services.settings.update { it.copy(themeMode = if (dark) ThemeMode.LIGHT else ThemeMode.DARK) }
    }
