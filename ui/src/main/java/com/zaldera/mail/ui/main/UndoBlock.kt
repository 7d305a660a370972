package com.zaldera.mail.ui.main

/**
 * Undo the most recent undoable operation: the toast's own undo action if given,
 * else the operation queue's last undoable operation.
 */
internal suspend fun MailActions.undoBlock(toastUndo: (suspend () -> Unit)?) {
    if (toastUndo != null) {
        toastUndo()
        // Dismiss the toast once its undo has run.
        state.toast = null
        return
    }
    // If no operation is undoable, nothing happens, and the undo result is ignored.
    services.operations.lastUndoable.value?.let { services.operations.undo(it.id) }
}
