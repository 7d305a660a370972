package com.zaldera.mail.ui.main

import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.OperationId

/** Undo for a removed conversation ([c]): reverts operation [id] and reselects [c] if that worked. */
internal suspend fun MailActions.removeWithUndoBlock(id: OperationId, c: Conversation) {
    // Selection moves back to c only when the undo reports success; otherwise it stays as is.
    if (services.operations.undo(id)) state.selected = c.id
}
