package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.OpId
import com.zaldera.mail.core.model.Conversation

/** Clear the ignored-conversation marker and undo the pending Ignore op. */
suspend fun ignoreUpdate(actions: MailActions, id: OpId?, c: Conversation) {
    // This runs even when id is null, so the marker is cleared whether or not an undo happens.
    actions.services.settings.update { s -> s.copy(ignoredConversations = s.ignoredConversations - c.id) }
    // Reselects the conversation only when undo reports success.
    if (id != null && actions.services.operations.undo(id)) {
        actions.state.selected = c.id
    }
}
