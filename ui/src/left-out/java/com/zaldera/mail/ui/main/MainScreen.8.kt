/*
 * Lays out the main mail window inside a constrained box and handles the splitters that resize the
 * folder pane, the message list width and the list's share of the height. Each drag handler turns
 * a pixel delta into dp, adds it to the pane's current size, clamps it and stores it in a
 * MutableState. When a drag ends, the stored value, if there is one, is passed along with that
 * state to a persist function in a launched coroutine. The height splitter stores a fraction of
 * the available height rather than a dp size.
 */
package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBSplitter
import com.zaldera.mail.designsystem.micaBackground
import com.zaldera.mail.ui.WindowChrome
import com.zaldera.mail.ui.common.DialogHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun MainScreenContent(
    colors: OneBColors,
    state: MainState,
    actions: MailActions,
    services: MailServices,
    dialogHost: DialogHost,
    accounts: State<List<Account>>,
    chrome: WindowChrome,
    searchFocus: FocusRequester,
    welcome: Boolean,
    folders: State<List<Folder>>,
) =
    BoxWithConstraints(Modifier.fillMaxSize().micaBackground(colors)) {
        // Passes this BoxWithConstraints scope on so the body can read the measured maximum size.
        MainScreenBody(state, actions, services, dialogHost, accounts, chrome, searchFocus, welcome, folders, this)
    }

/**
 * The width is clamped to 180–360 dp; for example, folderW 300 plus a 100 dp delta gives 400,
 * which is stored as 360.
 */
private fun panesFolderDrag(folderW: Float, density: Density, dragFolder: MutableState<Dp?>, px: Float) {
    val d = with(density) { px.toDp() }
    dragFolder.value =
        (folderW.dp + d).coerceIn(
            180.dp,
            360.dp,
        )
}

/**
 * Does nothing when no drag value was recorded; otherwise persistence runs in a coroutine launched
 * on the given scope.
 */
private fun panesFolderDragEnd(scope: CoroutineScope, dragFolder: MutableState<Dp?>, services: MailServices) {
    dragFolder.value?.let { scope.launch { persistFolderWidth(services, it, dragFolder) } }
}

/**
 * The same conversion as the folder drag, but clamped to 320–640 dp.
 */
private fun panesListDrag(listW: Float, density: Density, dragList: MutableState<Dp?>, px: Float) {
    val d = with(density) { px.toDp() }
    dragList.value =
        (listW.dp + d).coerceIn(
            320.dp,
            640.dp,
        )
}

private fun panesListDragEnd(scope: CoroutineScope, dragList: MutableState<Dp?>, services: MailServices) {
    dragList.value?.let { scope.launch { persistListWidth(services, it, dragList) } }
}

private fun panesHeightDrag(
    listH: Dp,
    density: Density,
    total: Dp,
    dragHeight: MutableState<Float?>,
    px: Float,
) {
    val d = with(density) { px.toDp() }
    // For example, listH 400 dp plus 40 dp over a total of 800 dp gives 0.55; the result stays
    // within 0.20–0.75.
    dragHeight.value = ((listH + d).value / total.value).coerceIn(0.20f, 0.75f)
}

private fun panesHeightDragEnd(scope: CoroutineScope, dragHeight: MutableState<Float?>, services: MailServices) {
    dragHeight.value?.let { scope.launch { persistListHeight(services, it, dragHeight) } }
}

/**
 * The message list above the reading pane, separated by a drag splitter that
 * resizes the list's share of the available height.
 */
@Composable
@Suppress("LongParameterList")
private fun PanesListAndReader(
    listFraction: Float,
    state: MainState,
    actions: MailActions,
    folders: List<Folder>,
    density: Density,
    scope: CoroutineScope,
    services: MailServices,
    slot: ReadingPaneSlot,
    dragHeight: MutableState<Float?>,
    boxScope: BoxWithConstraintsScope,
) {
    val total = boxScope.maxHeight
    // The upper bound leaves 208 dp below the list but never drops under 120 dp. A total of 800 dp
    // at fraction 0.5 gives 400 dp, while a total of 300 dp forces 120 dp.
    val listH = (total * listFraction).coerceIn(
        120.dp,
        (total - 208.dp).coerceAtLeast(120.dp),
    )
    Column(Modifier.fillMaxSize()) {
        MessageList(state, actions, folders, Modifier.fillMaxWidth().height(listH))
        // Rebuilt whenever listH, density or total changes, so the drag lambda always adds its
        // delta to the current height.
        val onDrag = remember(listH, density, total) {
            { px: Float -> panesHeightDrag(listH, density, total, dragHeight, px) }
        }
        val onDragEnd = remember(scope, services) { { panesHeightDragEnd(scope, dragHeight, services) } }
        OneBSplitter(vertical = false, onDrag = onDrag, onDragEnd = onDragEnd)
        // Weight 1 gives the reading pane whatever height the list and splitter leave.
        slot.Content(state, Modifier.weight(1f).fillMaxWidth())
    }
}
