/*
 * Handles a pointer-triggered context menu on a conversation. It selects the conversation, then
 * asks for a context menu at the pointer position with no anchor.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset

import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.ui.main.ContextMenuRequest
import com.zaldera.mail.ui.main.MainState

internal class WaitingListOpenMenu(
    private val state: MainState,
    private val c: Conversation,
) : (Offset) -> Unit {
    override operator fun invoke(pos: Offset) {
        state.selected = c.id
        // The pointer position is truncated to whole pixels
        state.contextMenu = ContextMenuRequest(c, IntOffset(pos.x.toInt(), pos.y.toInt()), anchor = null)
    }
}
