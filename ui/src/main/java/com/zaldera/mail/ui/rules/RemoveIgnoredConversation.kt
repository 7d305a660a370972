package com.zaldera.mail.ui.rules

import com.zaldera.mail.core.api.MailServices

/** Stops ignoring the conversation identified by [id]. */
suspend fun removeIgnoredConversation(services: MailServices, id: String) {
    // An id that is not ignored leaves the collection unchanged and raises no error.
    services.settings.update { it.copy(ignoredConversations = it.ignoredConversations - id) }
}
