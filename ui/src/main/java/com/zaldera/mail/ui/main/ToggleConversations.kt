/*
 * Flips the conversations flag, reading its current value from the settings that update passes in.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices

suspend fun toggleConversations(services: MailServices) {
    services.settings.update { it.copy(conversations = !it.conversations) }
}
