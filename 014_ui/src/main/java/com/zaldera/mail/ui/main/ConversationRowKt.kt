package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntOffset
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.ui.LocalServices

/** Window position of the row's bottom-left corner, used to place the hover actions. */
private fun hoverActionsOffset(at: MutableState<IntOffset?>, coords: LayoutCoordinates) {
    val pos = coords.positionInWindow()
    // positionInWindow is the top-left corner, so the height is added to reach the bottom edge. A
    // row at y=100.6 with height 48 gives y=148, because toInt truncates.
    at.value = IntOffset(pos.x.toInt(), (pos.y + coords.size.height).toInt())
}

/**
 * The expanded children of a thread row, newest first, read from the
 * store's messages for the conversation.
 */
@Composable
private fun threadKidsContent(
    c: Conversation,
    folders: List<Folder>,
    own: Set<String>,
    myName: String?,
    onClick: () -> Unit,
) {
    val services = LocalServices.current
    // Keyed on the conversation id so the flow is rebuilt when the row shows another thread. Until
    // it emits, there are no child rows.
    val kids by remember(c.id) { services.store.conversationMessages(c.id) }
        .collectAsState(initial = emptyList())
    // Recomputed only when the folder list changes. A folder id not found here shows as an empty
    // name.
    val folderName = remember(folders) { folders.associateBy { it.id }.mapValues { it.value.name } }
    Column(Modifier.fillMaxWidth()) {
        // Newest first, at most 25 rows; the rest is summed up in one row.
        val sorted = kids.sortedByDescending { it.date }
        val shown = sorted.take(25)
        shown.forEach { m ->
            KidRow(m, own, myName, folderName[m.folderId].orEmpty(), onClick)
        }
        if (sorted.size > 25) {
            // 30 messages give 25 rows plus one row counting 5.
            MoreKidsRow(more = sorted.size - 25, onClick = onClick)
        }
    }
}
