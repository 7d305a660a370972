/*
 * Hands applyThemeChange a function that maps settings and a theme preview to a ThemeChange,
 * adding no logic of its own.
 */
package com.zaldera.mail.ui.theme

import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.MailServices

/** Применяет изменение темы через [applyThemeChange]. */
suspend fun runThemeApply(
    services: MailServices,
    change: (s: AppSettings, p: ThemePreview) -> ThemeChange,
) {
    // The change function is passed on without being called here.
    applyThemeChange(services, change)
}
