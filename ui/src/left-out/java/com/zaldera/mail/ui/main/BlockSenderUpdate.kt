package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.OpId
import com.zaldera.mail.core.model.Conversation

/** Clear the blocked-sender rule and undo the pending BlockSender op. */
suspend fun blockSenderUpdate(actions: MailActions, id: OpId?, c: Conversation, email: String) {
    // This runs even when id is null, so the rule is cleared whether or not an undo happens.
    actions.services.settings.update { s -> s.copy(blockedSenders = s.blockedSenders - email) }
    // Reselects the conversation only when undo reports success.
    if (id != null && actions.services.operations.undo(id)) {
        actions.state.selected = c.id
    }
}
