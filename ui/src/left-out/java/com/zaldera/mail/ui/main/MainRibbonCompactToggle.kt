/*
 * Flips the conversations setting by copying the current settings with that flag negated.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices

internal suspend fun toggleConversationsFromRibbon(services: MailServices) {
    services.settings.update { it.copy(conversations = !it.conversations) }
}
