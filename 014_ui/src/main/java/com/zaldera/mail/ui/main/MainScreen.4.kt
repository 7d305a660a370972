package com.zaldera.mail.ui.main

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ReadingLayout
import com.zaldera.mail.core.api.ReadingPanePosition
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.designsystem.OneBDimens
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.designsystem.OneBSplitter
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.calm.CalmFullView
import com.zaldera.mail.ui.newsletters.SubscriptionsView
import com.zaldera.mail.ui.theme.LocalResolvedTheme
import com.zaldera.mail.ui.theme.TABLE_MIN_WIDTH
import com.zaldera.mail.ui.theme.TableTooNarrowNotice
import com.zaldera.mail.ui.theme.FocusPanes
import com.zaldera.mail.ui.theme.TablePanes
import com.zaldera.mail.ui.theme.foldersVisible
import kotlinx.coroutines.launch

// This part of the main screen lays out the folder, message list and reading panes
// for the current window width and the user's saved pane sizes. It also handles
// the draggable splitters between the panes.
@Composable
private fun Panes(state: MainState, actions: MailActions, folders: List<Folder>, windowWidth: Dp, modifier: Modifier) {
    val services = LocalServices.current
    val settings by services.settings.values.collectAsState()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val slot = LocalReadingPaneSlot.current
    val motion = OneBTheme.motion
    // Defaults scale with the window and are clamped to the design limits; a 1200dp window gives
    // 204dp before clamping.
    val defaultFolderW = (windowWidth * 0.17f).coerceIn(OneBDimens.folderPaneMin, OneBDimens.folderPaneMax)
    val defaultListW = (windowWidth * 0.30f).coerceIn(OneBDimens.listMin, OneBDimens.listMax)
    // Live drag widths (null = not being dragged → use the saved setting / default).
    var dragFolder by remember { mutableStateOf<Dp?>(null) }
    var dragList by remember { mutableStateOf<Dp?>(null) }
    // Live drag *fraction* (null = not being dragged); used in Bottom layout.
    var dragHeight by remember { mutableStateOf<Float?>(null) }
    // Order of precedence is live drag width, then saved width (stored as a plain Float of dp),
    // then the window-based default.
    val folderW = dragFolder ?: settings.folderPaneWidth?.dp ?: defaultFolderW
    val listW = dragList ?: settings.messageListWidth?.dp ?: defaultListW
    // 0.44 is the list's share of the available height when nothing is saved; in an 800dp-tall
    // area the list gets 352dp.
    val listFraction = dragHeight ?: settings.messageListHeight ?: 0.44f
    val theme = LocalResolvedTheme.current
    // Folder rail visibility comes from the settings and the resolved theme.
    val showFolders = foldersVisible(settings, theme)
    // Below this width the Table layout shows a notice and falls back to the list with a
    // bottom reading pane.
    val tableFits = windowWidth >= TABLE_MIN_WIDTH

    // Animate the folder rail's slide-in/out; snap while it's being dragged.
    val animFolder by animateDpAsState(
        targetValue = if (showFolders) folderW else 0.dp,
        animationSpec = tween(if (dragFolder != null) 0 else motion.gentle, easing = OneBMotion.Decelerate),
        label = "folderW",
    )

    Row(modifier) {
        // Folder rail: clipToBounds gives it an overflow:hidden slide (its content is laid out
        // at the target width, then clipped as the reserved width animates).
        Box(Modifier.width(animFolder).fillMaxHeight().clipToBounds()) {
            // The pane keeps its full width even while the rail animates to 0dp, so its content
            // doesn't reflow during the slide; alpha 0 hides it once it is off.
            FolderPane(state, folders, Modifier.width(folderW).fillMaxHeight().alpha(if (showFolders) 1f else 0f))
        }
        // Only the visible divider + drag-to-resize; hidden folders have no splitter.
        if (showFolders) OneBSplitter(vertical = true,
            onDrag = { px -> dragFolder = folderW + with(density) { px.toDp() } },
            onDragEnd = {
                val width = dragFolder
                scope.launch {
                    // Only a finished drag is saved; a drag end without any drag events leaves the
                    // setting untouched.
                    if (width != null) services.settings.update { it.copy(folderPaneWidth = width.value) }
                    // Cleared only after the update call returns, so the dragged width stays on
                    // screen instead of briefly falling back to the old saved width.
                    dragFolder = null
                }
            },
        ) else Spacer(Modifier.width(0.dp))
        if (theme.layout == ReadingLayout.TABLE && !tableFits) TableTooNarrowNotice(state)
        // Reading-pane position: Table pins it to the Bottom; other layouts honor the user's choice.
        val pane = if (theme.layout == ReadingLayout.TABLE) ReadingPanePosition.BOTTOM
                   else settings.readingPane

        // Subscriptions and the calm fullscreen views take over the content area unless a
        // search is active.
        if (state.special == SpecialView.SUBSCRIPTIONS && state.search == null) {
            SubscriptionsView(state, Modifier.weight(1f).fillMaxHeight())
        } else if (state.special?.full == true && state.search == null) {
            CalmFullView(state, actions, Modifier.weight(1f).fillMaxHeight())
        } else if (theme.layout == ReadingLayout.FOCUS) {
            // Focus layout takes precedence over Table and the reading-pane position.
            FocusPanes(state, actions, folders)
        } else if (theme.layout == ReadingLayout.TABLE && tableFits) {
            TablePanes(state, actions, folders, Modifier.weight(1f).fillMaxHeight())
        } else when (pane) {
            ReadingPanePosition.RIGHT -> {
                // The list width is fixed and the reading pane takes whatever width is left.
                MessageList(state, actions, folders, Modifier.width(listW).fillMaxHeight())
                OneBSplitter(vertical = true,
                    onDrag = { px -> dragList = listW + with(density) { px.toDp() } },
                    onDragEnd = {
                        val width = dragList
                        scope.launch {
                            // Same pattern as the folder splitter: save first, then drop the live
                            // value.
                            if (width != null) services.settings.update { it.copy(messageListWidth = width.value) }
                            dragList = null
                        }
                    },
                )
                slot.Content(state, Modifier.weight(1f).fillMaxHeight())   // reading pane takes the rest
            }
            ReadingPanePosition.BOTTOM -> {
                // List fraction comes from saved settings; while dragging, a transient Float overrides.
                BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                    // maxHeight is bounded here because the box fills the row's height.
                    val totalHeight = maxHeight
                    Column(Modifier.fillMaxSize()) {
                        MessageList(state, actions, folders, Modifier.fillMaxWidth().height(totalHeight * listFraction))
                        // The pixel delta becomes a fraction of the total height; 40px at density
                        // 2 is 20dp, which adds 0.025 in an 800dp area.
                        OneBSplitter(vertical = false,
                            onDrag = { px -> dragHeight = listFraction + with(density) { px.toDp() } / totalHeight },
                            onDragEnd = {
                                val fraction = dragHeight
                                scope.launch {
                                    // The height is stored as a fraction, unlike the pane widths,
                                    // so it adapts when the window height changes.
                                    if (fraction != null) services.settings.update { it.copy(messageListHeight = fraction) }
                                    dragHeight = null
                                }
                            },
                        )
                        // Weight gives the reading pane the height left after the list and
                        // splitter.
                        slot.Content(state, Modifier.fillMaxWidth().weight(1f))
                    }
                }
            }
            else -> MessageList(state, actions, folders, Modifier.weight(1f).fillMaxHeight())
        }
    }
}
