/*
 * Adds a conversation id to the ignored conversations held in settings.
 */
package com.zaldera.mail.ui.rules

import com.zaldera.mail.core.api.MailServices

suspend fun ignoreConversation(services: MailServices, id: String) {
    services.settings.update { it.copy(ignoredConversations = it.ignoredConversations + id) }
}
