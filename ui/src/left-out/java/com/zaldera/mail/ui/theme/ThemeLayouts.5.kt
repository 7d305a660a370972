/*
 * Composables for three mail layouts. TablePanes sizes a sortable conversation table from a height
 * fraction: the saved tableSplit setting, or a temporary fraction while its divider is dragged.
 * That temporary fraction is written back through services.updateSettings when the drag ends.
 * TableList keeps its sort column and direction in remembered local state, which is not stored in
 * settings. A header click changes that state, and the table redraws rows from sortTable.
 * FocusPanes places MessageList in a fixed 300dp column.
 */
package com.zaldera.mail.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.MessageList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Table layout: the sortable list on top with a draggable split to the preview below. */
@Composable
fun TablePanes(state: MainState, actions: MailActions, services: MailServices, modifier: Modifier = Modifier) {
    val settings by services.settings.collectAsState()
    // Split fraction while the divider is being dragged; null means the saved one applies.
    var dragHeight by remember { mutableStateOf<Float?>(null) }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    BoxWithConstraints(modifier) {
        val total = maxHeight
        // The fraction scales the box's maximum height. For example, 800dp at a split of 0.4 gives
        // a 320dp list.
        val listH = total * (dragHeight ?: settings.tableSplit)
        Column {
            TableList(state, actions, services, Modifier.fillMaxWidth().height(listH))
            Box(
                Modifier.fillMaxWidth().height(6.dp).pointerInput(Unit) {
                    detectDragGestures(
                        onDragEnd = {
                            // Persist the final split once the drag ends.
                            dragHeight?.let { h ->
                                scope.launch {
                                    // The fraction from the end of the drag becomes the new saved
                                    // tableSplit.
                                    services.updateSettings { it.copy(tableSplit = h) }
                                    // Clearing this makes the height fall back to the saved split.
                                    // It happens after the update call, inside the same coroutine.
                                    dragHeight = null
                                }
                            }
                        }
                    ) { _, amount ->
                        val px = amount.y
                        // Drag deltas arrive in pixels, so they are converted to dp through the
                        // current density before being added to the list height. For example, with
                        // a total of 600dp, a split of 0.5 and a 30dp drag, the result is (300 +
                        // 30) / 600 = 0.55. The result is clamped to 0.2..0.75, so the list can
                        // never collapse or fill the whole box.
                        dragHeight = ((total * (dragHeight ?: settings.tableSplit) + with(density) { px.toDp() }) / total).coerceIn(0.2f, 0.75f)
                    }
                }
            )
        }
    }
}

/** The sortable conversation table; clicking the active column flips its direction. */
@Composable
fun TableList(state: MainState, actions: MailActions, services: MailServices, modifier: Modifier = Modifier) {
    val settings by services.settings.collectAsState()
    val accounts by services.accounts.collectAsState()
    // Sorting starts as RECEIVED, descending. This state lives only as long as this composable
    // stays in composition.
    var sort by remember { mutableStateOf(TableSort.RECEIVED) }
    var descending by remember { mutableStateOf(true) }
    val stored by services.conversations.collectAsState()
    Column(modifier) {
        // Same column toggles direction; a new column starts descending only for RECEIVED.
        fun onSort(s: TableSort) {
            if (sort == s) {
                descending = !descending
            } else {
                sort = s
                // For example, switching to any column other than RECEIVED starts it ascending.
                descending = s == TableSort.RECEIVED
            }
        }

        val interaction = remember { MutableInteractionSource() }
        // While the pointer hovers over the header row, its background uses the higher surface
        // container colour.
        val hovered by interaction.collectIsHoveredAsState()
        Row(
            Modifier.fillMaxWidth().hoverable(interaction)
                .background(if (hovered) MaterialTheme.colorScheme.surfaceContainerHigh else MaterialTheme.colorScheme.surfaceContainer)
        ) {
            // Each TableSort entry gets one header cell of equal weight, labelled with its enum
            // name.
            TableSort.entries.forEach { s ->
                Text(
                    s.name,
                    Modifier.weight(1f).clickable { onSort(s) }.padding(6.dp),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        // The lambda gives sortTable each conversation's account display name, matched by
        // accountId. When no account matches, it gives an empty string. Each row shows only the
        // subject, on one line.
        sortTable(stored, sort, descending) { c -> accounts.firstOrNull { it.id == c.accountId }?.displayName.orEmpty() }.forEach { c ->
            Text(c.subject, Modifier.fillMaxWidth().padding(6.dp), maxLines = 1)
        }
    }
}

/** Focus layout: a fixed-width message list column. */
@Composable
fun RowScope.FocusPanes(state: MainState, actions: MailActions, folders: List<Folder>) {
    Surface(Modifier.fillMaxHeight()) {
        // The list width is fixed at 300dp, regardless of the space available in the row.
        MessageList(state, actions, folders, Modifier.width(300.dp).fillMaxHeight())
    }
}
