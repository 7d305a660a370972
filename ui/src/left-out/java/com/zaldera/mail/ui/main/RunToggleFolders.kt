/*
 * Forwards a folder toggle to the theme package's toggleFolders, passing the services and resolved
 * theme through unchanged.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.ui.theme.ResolvedTheme
import com.zaldera.mail.ui.theme.toggleFolders

suspend fun runToggleFolders(services: MailServices, theme: ResolvedTheme) {
    toggleFolders(services, theme)
}
