package com.zaldera.mail.ui.main

import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.OperationId

/**
 * Undo ignoring a conversation: stop ignoring it again and undo the move the ignore
 * triggered.
 */
internal suspend fun MailActions.ignoreAndUndo(id: OperationId?, c: Conversation) {
    // The conversation stops being ignored before the move is undone, so this still happens when
    // id is null.
    services.settings.update { it.copy(ignoredConversations = it.ignoredConversations - c.id.value) }
    if (id == null) return
    // Reselect only if the undo succeeded.
    if (services.operations.undo(id)) state.selected = c.id
}
