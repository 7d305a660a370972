package com.zaldera.mail.ui.main

import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.OperationId

/** Undo blocking a sender: unblock it again and undo the move the block triggered. */
internal suspend fun MailActions.blockSenderAndUndo(id: OperationId?, c: Conversation, email: String) {
    // The sender is unblocked even when no move was recorded. Removing an address that is not in
    // the set leaves it unchanged.
    services.settings.update { it.copy(blockedSenders = it.blockedSenders - email) }
    if (id == null) return
    // Selection returns to the conversation only when the undo reports success.
    if (services.operations.undo(id)) state.selected = c.id
}
