/*
 * Turns a reading-pane position choice into a theme change by delegating to applyThemeChange with
 * a ThemeChoices.pane builder.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.ReadingPanePosition
import com.zaldera.mail.ui.theme.ThemeChoices
import com.zaldera.mail.ui.theme.applyThemeChange

/** Reading-pane position select, applied as a theme change. */
suspend fun applyPaneTheme(services: MailServices, position: ReadingPanePosition, themePro: Boolean) {
    // position and themePro are captured by the lambda, so applyThemeChange supplies only s and p
    // to ThemeChoices.pane.
    applyThemeChange(services) { s, p -> ThemeChoices.pane(position, themePro, s, p) }
}
