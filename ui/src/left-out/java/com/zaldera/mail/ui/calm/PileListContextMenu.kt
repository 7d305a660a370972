package com.zaldera.mail.ui.calm

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.ui.main.ContextMenuRequest
import com.zaldera.mail.ui.main.MainState

/** Selects the row and raises the shared context menu at the given position. */
class PileListContextMenu(
    private val state: MainState,
    private val conversation: Conversation,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        state.selected = conversation.id
        // toInt truncates toward zero, e.g. (12.7, -3.9) becomes (12, -3); the third argument is
        // always null.
        state.contextMenu = ContextMenuRequest(conversation, IntOffset(offset.x.toInt(), offset.y.toInt()), null)
    }
}
