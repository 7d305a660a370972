package com.zaldera.mail.ui.theme

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.designsystem.OneBSplitter
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.ReadingPaneHost
import com.zaldera.mail.ui.main.ReadingPaneSlot
import kotlinx.coroutines.CoroutineScope

/**
 * The table layout's dual-pane content: the conversation list on top and the host's
 * reading pane underneath, separated by a draggable [OneBSplitter].
 */
@Composable
private fun BoxWithConstraintsScope.tablePanesContent(
    fraction: Float,
    state: MainState,
    actions: MailActions,
    folders: List<Folder>,
    density: Density,
    scope: CoroutineScope,
    services: MailServices,
    readingPane: ReadingPaneSlot,
    dragHeight: MutableState<Float?>,
) {
    Column(Modifier.fillMaxSize()) {
        // The table list on top takes `fraction` of the height, at least 120.dp and
        // leaving 208.dp for the reading pane where there is room; the reading pane
        // takes the remaining weight.
        val total = maxHeight
        // The upper bound is raised to at least 120.dp because coerceIn throws when its maximum is
        // below its minimum, which happens whenever the height is under 328.dp. For example, at
        // 600.dp and 0.9 the list is capped at 392.dp, and at 300.dp it is 120.dp.
        val listH = (total * fraction).coerceIn(120.dp, (total - 208.dp).coerceAtLeast(120.dp))
        TableList(
            state = state,
            actions = actions,
            folders = folders,
            modifier = Modifier
                .fillMaxWidth()
                .height(listH),
        )
        // Splitter: drag the handle to resize the list/reading split.
        val onDrag = remember(listH, density, total) {
            { dyPx: Float -> onSplitterDrag(listH, density, total, dragHeight, dyPx) }
        }
        // Keyed only on scope and services, so the splitter keeps the same end callback across
        // recompositions.
        val onDragEnd = remember(scope, services) {
            { onSplitterDragEnd(scope, dragHeight, services) }
        }
        OneBSplitter(vertical = false, onDrag = onDrag, onDragEnd = onDragEnd)
        // The state must also implement ReadingPaneHost, or this cast throws.
        val reading = state as ReadingPaneHost
        // Weight 1f gives the pane whatever height the list and splitter leave.
        readingPane.Content(
            rs = reading,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        )
    }
}
