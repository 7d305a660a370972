package com.zaldera.mail.ui.main

import com.zaldera.mail.ui.resources.main_toast_not_available
import com.zaldera.mail.ui.settings.SettingsDialog
import com.zaldera.mail.core.model.Account
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.zaldera.mail.designsystem.OneBLogo
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.WindowChrome
import com.zaldera.mail.ui.common.DialogHost
import com.zaldera.mail.ui.common.WindowDecor
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.theme.EndPreviewOnSettingsClose
import kotlinx.coroutines.launch
import androidx.compose.runtime.getValue
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.ui.calm.calmTitle
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_folder_in_account
import com.zaldera.mail.ui.resources.main_search_results
import com.zaldera.mail.ui.resources.pf5_subscriptions
import org.jetbrains.compose.resources.stringResource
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ReadingLayout
import com.zaldera.mail.core.api.ReadingPanePosition
import com.zaldera.mail.designsystem.OneBDimens
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.designsystem.OneBSplitter
import com.zaldera.mail.ui.calm.CalmFullView
import com.zaldera.mail.ui.newsletters.SubscriptionsView
import com.zaldera.mail.ui.theme.LocalResolvedTheme
import com.zaldera.mail.ui.theme.TABLE_MIN_WIDTH
import com.zaldera.mail.ui.theme.TableTooNarrowNotice
import com.zaldera.mail.ui.theme.FocusPanes
import com.zaldera.mail.ui.theme.TablePanes
import com.zaldera.mail.ui.theme.foldersVisible
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.main_rail_calendar
import com.zaldera.mail.ui.resources.main_rail_contacts
import com.zaldera.mail.ui.resources.main_rail_mail
import com.zaldera.mail.ui.resources.main_tip_settings
import com.zaldera.mail.ui.resources.main_coming_soon
import com.zaldera.mail.ui.settings.SettingsSection
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.zaldera.mail.designsystem.OneBToast
import com.zaldera.mail.designsystem.OneBTone
import com.zaldera.mail.designsystem.ToastAction
import com.zaldera.mail.ui.resources.main_close
import com.zaldera.mail.ui.resources.main_cmd_undo
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.State
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.designsystem.OneBDialogHost
import com.zaldera.mail.ui.calm.CalmHost
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldera.mail.designsystem.InteractionFractions
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.blend
import com.zaldera.mail.designsystem.fluentClickable
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.zaldera.mail.designsystem.OneBTooltip
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.resources.M1_undo_sent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.zaldera.mail.designsystem.micaBackground
import kotlinx.coroutines.CoroutineScope

// Draws the app logo at the given size.
@Composable
fun Logo(size: Dp) = OneBLogo(size)

// The MainScreen composable builds the screen's remembered state, mail actions, key handler and
// effects, then provides the locals around the screen content.
// Helpers used here and declared elsewhere in this file:
//   private fun zoomAction(scope: CoroutineScope, services: MailServices, dir: Int): Unit
//   private fun chromeEffect(chrome: WindowChrome, keyHandler: State<(KeyEvent) -> Boolean>, scope: DisposableEffectScope): DisposableEffectResult
//   private fun MainScreenContent(colors: OneBColors, state: MainState, actions: MailActions, services: MailServices, dialogHost: DialogHost, accounts: State<List<Account>>, chrome: WindowChrome, searchFocus: FocusRequester, welcome: Boolean, folders: State<List<Folder>>)
//   private fun handleKey(event: KeyEvent, state: MainState, actions: MailActions, searchFocus: FocusRequester, onSearch: () -> Unit): Boolean
@Composable
fun MainScreen(chrome: WindowChrome, shot: ShotOptions = ShotOptions()) {
    val services = LocalServices.current
    val colors = OneBTheme.colors
    // Adopt a state that WindowDecor retained for us, else start from a fresh one.
    val state = remember { (WindowDecor.takeRetained() as? MainState) ?: MainState(shot) }
    // Keep the state alive across a main-window close.
    DisposableEffect(state) { onDispose { WindowDecor.retainIfRecreating(state) } }
    // This scope is cancelled when MainScreen leaves composition, along with the zoom, search and
    // undo-send coroutines launched on it.
    val scope = rememberCoroutineScope()
    // Subscribe to settings so the screen recomposes when they change.
    services.settings.values.collectAsState()
    // Folders as state so the shortcut handler always reads the current list.
    val foldersState =
        remember { services.store.folders() }.collectAsState(emptyList())
    // The actions are remembered once, so they read folders through this updated reference rather
    // than capturing the list that existed when they were built.
    val foldersRef = rememberUpdatedState(foldersState.value)
    val actions = remember {
        // The folders lambda is called on each read, so shortcuts act on the current folder list
        // even though MailActions is never rebuilt.
        MailActions(services, state, scope, folders = { foldersRef.value })
    }
    // Wire the zoom handler once; it applies a zoom step in direction `dir`.
    remember { state.zoomUi = { dir -> zoomAction(scope, services, dir) } }
    // The same requester goes to handleKey and MainScreenContent, so a key shortcut can move focus
    // into the search field.
    val searchFocus = remember { FocusRequester() }

    // Register app-level commands for this state.
    AppCommandsEffect(state, services)
    // End any theme preview once settings are closed.
    EndPreviewOnSettingsClose(state.settingsSection != null)

    val accountsState = services.accounts.accounts.collectAsState()
    // First run (no accounts yet) → single-screen Welcome gate replacing the shell. The
    // shot option forces it for screenshots.
    val welcome = (!services.isFake && accountsState.value.isEmpty()) || shot.welcome

    // The key handler is rebuilt whenever actions, scope or services change.
    val keyHandler = remember(actions, scope, services) {
        { e: KeyEvent ->
            handleKey(e, state, actions, searchFocus) { scope.launch { runCatching { services.sync.syncNow() } } }
        }
    }
    // Register the key handler with the window chrome once per chrome; rememberUpdatedState lets
    // the registration reach the latest handler without re-registering.
    val keyHandlerState = rememberUpdatedState(keyHandler)
    DisposableEffect(chrome) { chromeEffect(chrome, keyHandlerState, this) }

    // Screenshot affordance: arms an undo-send for the first account ~1.5s in.
    if (services.isFake && System.getProperty("onebmail.shotUndo") == "true") {
        LaunchedEffect(Unit) {
            kotlinx.coroutines.delay(1500)
            // With no accounts, the effect ends without preparing or sending anything.
            val acc = services.accounts.accounts.value.firstOrNull() ?: return@LaunchedEffect
            val subject =
                System.getProperty("onebmail.shotUndoSubject") ?: "Q4 budget review"
            val draft = services.sender.prepare(ComposeMode.NEW, null, acc.id)?.copy(
                to = listOf(
                    com.zaldera.mail.core.model.Address(
                        "lucia@example.com"
                    )
                ),
                subject = subject
            ) ?: return@LaunchedEffect
            val now = System.currentTimeMillis()
            // The send is scheduled 30 seconds after the services clock's current instant.
            val item = services.sender.send(draft, services.clock.instant().plusSeconds(30))
            // The undo window runs from now to now + 30,000 ms to match the send delay; for
            // example, now = 1,000 gives an end of 31,000.
            state.showUndoSend(UndoSendRequest(item.draftId, subject, now, now + 30_000L, draft.copy(id = item.draftId)))
        }
    }
    // Auto-dismiss an in-window toast after ~5s; re-keyed on its id so a superseded
    // toast's timer is cancelled rather than wiping the one that replaced it.
    LaunchedEffect(state.toast?.id) {
        // When the key changes to null, nothing is dismissed.
        if (state.toast != null) { kotlinx.coroutines.delay(5_000); state.toast = null }
    }

    // The dialog host is remembered so that open dialogs survive recomposition.
    val dialogHost = remember { DialogHost() }
    // Descendants reach the state and the dialog host through these locals instead of through
    // parameters.
    CompositionLocalProvider(
        LocalMainState provides state,
        com.zaldera.mail.ui.common.LocalDialogHost provides dialogHost,
    ) {
        MainScreenContent(
            colors, state, actions, services, dialogHost, accountsState, chrome, searchFocus, welcome, foldersState,
        )
    }
}

// Each zoom step runs in its own coroutine on the screen's scope.
private fun zoomAction(scope: CoroutineScope, services: MailServices, dir: Int) {
    scope.launch { updateUiZoom(services, dir) }
}

// The chrome reaches the newest handler through the state; the handler is removed when the
// effect leaves.
private fun chromeEffect(
    chrome: WindowChrome,
    keyHandler: State<(KeyEvent) -> Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    chrome.keyHandler = { e -> keyHandler.value(e) }
    return scope.onDispose { chrome.keyHandler = null }
}

// Title for the main screen: search, subscriptions, calm views, or the mailbox title,
// qualified with the account name when a single folder is open.
@Composable
private fun titleContext(
    state: MainState,
    folders: List<Folder>,
): String {
    val search = state.search
    return when {
        // Search outranks any special view or mailbox.
        search != null ->
            stringResource(Res.string.main_search_results)
        state.special == SpecialView.SUBSCRIPTIONS ->
            stringResource(Res.string.pf5_subscriptions)
        else -> {
            // A calm title returns from the whole function, skipping mailbox lookup.
            calmTitle(state.special)?.let { return it }
            val mailbox = state.mailbox
            val folderTitle = mailboxTitle(mailbox, folders)
            // Only a single open folder gets the account name.
            val inFolder = mailbox as? MailboxSelector.InFolder
                ?: return folderTitle
            val services = LocalServices.current
            // Collected as state so the title updates when accounts change.
            val accounts by services.accounts.accounts.collectAsState()
            val folder = folders.firstOrNull { it.id == inFolder.folderId }
                ?: return folderTitle
            // A folder whose account is missing from the list falls back to the plain title.
            val account = accounts
                .firstOrNull { it.id == folder.accountId }
                ?: return folderTitle
            stringResource(Res.string.main_folder_in_account, folder.name, account.displayName)
        }
    }
}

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

/**
 * Vertical rail of fixed width and full height, with buttons centred horizontally and stacked from
 * the top.
 */
@Composable
private fun AppRail(state: MainState) {
    Column(
        modifier = Modifier.width(OneBDimens.appBarWidth).fillMaxHeight()
            .padding(top = 6.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Mail is always drawn active; nothing in state selects the active entry.
        RailButton(FluentIcons.mailFilled, stringResource(Res.string.main_rail_mail), null, active = true) {}
        Spacer(Modifier.height(4.dp))
        // Calendar and contacts are flagged soon and pass the coming-soon text where mail passes
        // null.
        RailButton(FluentIcons.calendarLtr, stringResource(Res.string.main_rail_calendar), stringResource(Res.string.main_coming_soon), soon = true) {}
        Spacer(Modifier.height(4.dp))
        RailButton(FluentIcons.people, stringResource(Res.string.main_rail_contacts), stringResource(Res.string.main_coming_soon), soon = true) {}
        // Pushes the settings button to the bottom of the rail.
        Spacer(Modifier.weight(1f))
        RailButton(FluentIcons.settings, stringResource(Res.string.main_tip_settings), null) {
            // Every press resets the section to ACCOUNTS, so settings reopen there even if another
            // section was shown last.
            state.settingsSection = SettingsSection.ACCOUNTS
        }
    }
}

@Composable
private fun ToastHost(state: MainState, actions: MailActions, modifier: Modifier) {
    // 最后一个非空消息：消息置 null 时保留它以供淡出，下一回新消息覆盖之。
    val last = remember { mutableStateOf<ToastMessage?>(null) }
    // Copying the message during composition keeps it after state.toast turns null, so the toast
    // can fade out with its text intact.
    state.toast?.let { last.value = it }
    val msg = last.value ?: return
    OneBToast(
        visible = state.toast != null,
        text = msg.text,
        actionLabel = if (msg.undo != null) stringResource(Res.string.main_cmd_undo) else null,
        onAction = { actions.undo() },
        onDismiss = { state.toast = null },
        dismissLabel = stringResource(Res.string.main_close),
        tone = if (msg.info) OneBTone.Info else OneBTone.Success,
        detail = msg.detail,
        actions = msg.extra.map { (label, run) ->
            ToastAction(label) { state.toast = null; run() }
        },
        modifier = modifier,
    )
}

// ---- 快捷键 ----

/**
 * [typing] 为真时跳过邮件操作类单键（Del/退格/Insert 及 Ctrl+Z/Q/U），免得
 * 在整页不可编辑的文本区内误删邮件；Delete 与退格在该区多为删文字。
 */
private fun handleKey(
    e: KeyEvent,
    state: MainState,
    actions: MailActions,
    searchFocus: FocusRequester,
    sync: () -> Unit,
): Boolean {
    // Only key-down acts, so one press fires one action.
    if (e.type != KeyEventType.KeyDown) return false
    // 设置 / 右键菜单打开时忽略全局快捷键，也让 Compose 把 ESC 等留给底下的弹窗。
    if (state.settingsSection != null || state.contextMenu != null) return false
    val ctrl = e.isCtrlPressed
    val shift = e.isShiftPressed
    // ---- 显式绑定（无视打字 / 阅读态） ----
    when {
        ctrl && e.key == Key.N -> { actions.compose(ComposeMode.NEW); return true }
        // Ctrl+Shift+R must stay above Ctrl+R, because the first matching branch wins and Ctrl+R
        // would otherwise also catch the shifted press.
        ctrl && shift && e.key == Key.R -> { actions.compose(ComposeMode.REPLY_ALL); return true }
        ctrl && e.key == Key.R -> { actions.compose(ComposeMode.REPLY); return true }
        ctrl && e.key == Key.F -> { actions.compose(ComposeMode.FORWARD); return true }
        // requestFocus can throw when the requester is not attached to a field, so a failure is
        // swallowed and the key still counts as handled.
        ctrl && e.key == Key.E -> { runCatching { searchFocus.requestFocus() }; return true }
        ctrl && e.key == Key.Comma -> { state.settingsSection = SettingsSection.ACCOUNTS; return true }
        // 界面缩放（仿浏览器 Ctrl + =/-/0）
        ctrl && (e.key == Key.Plus || e.key == Key.Equals || e.key == Key.NumPadAdd) -> { state.zoomUi(+1); return true }
        ctrl && (e.key == Key.Minus || e.key == Key.NumPadSubtract) -> { state.zoomUi(-1); return true }
        ctrl && (e.key == Key.Zero || e.key == Key.NumPad0) -> { state.zoomUi(0); return true }
        e.key == Key.F9 -> { sync(); return true }
        // ---- 修饰键位（非打字态） ----
        state.typing -> return false
        ctrl && e.key == Key.Z -> { actions.undo(); return true }
        ctrl && e.key == Key.Q -> { actions.setSeen(seen = true); return true }
        ctrl && e.key == Key.U -> { actions.setSeen(seen = false); return true }
        e.key == Key.Delete -> { actions.delete(); return true }
        e.key == Key.Backspace -> { actions.archive(); return true }
        e.key == Key.Insert -> { actions.toggleFlag(); return true }
        // Esc 关闭内嵌撰写
        e.key == Key.Escape && state.compose != null && state.compose?.inWindow != true -> {
            state.closeCompose(); return true
        }
        e.key == Key.DirectionDown || e.key == Key.DirectionUp -> {
            val rows = state.visibleRows
            if (rows.isEmpty()) return false
            val sel = state.selected
            val idx = rows.indexOfFirst { it.id == sel }
            // An unselected list gives idx -1, so Down lands on row 0; at the ends the index is
            // clamped, e.g. with 5 rows Down from index 4 stays on 4.
            val next = if (e.key == Key.DirectionDown) (idx + 1).coerceAtMost(rows.lastIndex)
            else if (idx < 0) 0 else (idx - 1).coerceAtLeast(0)
            val target = rows[next]
            state.selected = target.id
            // 列表导航时关掉内嵌撰写。
            if (state.compose?.inWindow == false) state.closeCompose()
            // Moving onto an unread row marks it read.
            if (target.isUnread) actions.setSeen(target, true)
            // A counter rather than a flag, so each move requests a scroll even when the same row
            // stays selected.
            state.scrollToSelection++
            return true
        }
    }
    return false
}

// The main screen's body inside the width-aware box: the title bar, the rail and panes, the
// status bar, the context menu, the pro hosts and the dialog hosts.
//
// Used here, declared elsewhere:
// private fun Panes(state: MainState, actions: MailActions, folders: List<Folder>, windowWidth: Dp, modifier: Modifier)
// private fun AppRail(state: MainState)
// private fun ToastHost(state: MainState, actions: MailActions, modifier: Modifier)
// private fun messageMenuEmail(state: MainState, email: String)
// private fun SettingsDialogContent(state: MainState, section: SettingsSection)
// private fun WizardDialogContent(state: MainState, unit: Unit)
// private suspend fun shotGoogle(accountsState: State<List<Account>>, state: MainState)
// by name only: UndoSendHost, titleContext
private object MainWindowSizes {
    /** Windows narrower than this pass true to MainRibbon's width flag. */
    val RibbonCollapseWidth = 1500.dp
}

/**
 * Children are stacked in the box in call order, so the menu, hosts and dialogs placed after the
 * column draw above the panes.
 */
@Composable
private fun BoxWithConstraintsScope.MainScreenContent(
    state: MainState,
    actions: MailActions,
    services: MailServices,
    dialogHost: DialogHost,
    accountsState: State<List<Account>>,
    chrome: WindowChrome,
    searchFocus: FocusRequester,
    welcome: Boolean,
    foldersState: State<List<Folder>>,
) {
    // maxWidth comes from the surrounding constraints, so a 1400.dp window gets a collapsed ribbon
    // and a 1600.dp one does not.
    val windowWidth = maxWidth
    Column(Modifier.fillMaxSize()) {
        TitleBar(chrome, state, titleContext(state, foldersState.value), searchFocus, welcome)
        if (welcome) {
            WelcomePane(state, Modifier.weight(1f).fillMaxWidth())
        } else {
            Row(Modifier.weight(1f).fillMaxWidth()) {
                AppRail(state)
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(end = 10.dp),
                ) {
                    MainRibbon(
                        state,
                        actions,
                        foldersState.value,
                        windowWidth < MainWindowSizes.RibbonCollapseWidth,
                    )
                    AccountIssuesBar(state)
                    UpdateBar(state)
                    ScheduleNoticeBars(state)
                    Panes(
                        state,
                        actions,
                        foldersState.value,
                        windowWidth,
                        Modifier.weight(1f).fillMaxWidth(),
                    )
                }
            }
        }
        if (!welcome) {
            StatusBar(state, foldersState.value)
        }
    }

    // Without keys, remember keeps the first lambda for every recomposition, capturing the first
    // state.
    val onEmail = remember { { email: String -> state.searchText = email } }
    MessageContextMenu(state, actions, foldersState.value, onEmail)

    if (services.pro != null) {
        SnoozeHost(state, actions)
    }
    // Calm mode needs both pro services and their inbox.
    if (services.pro?.inbox != null) {
        CalmHost(state)
    }

    // Undo-send and toasts sit above the bottom-left corner.
    Column(
        Modifier
            .align(Alignment.BottomStart)
            .offset(60.dp, (-22).dp),
    ) {
        UndoSendHost(state, actions)
        ToastHost(state, actions, Modifier)
    }

    OneBDialogHost(state.settingsSection) { section: SettingsSection ->
        SettingsDialogContent(state, section)
    }
    // The wizard carries no value, so Unit marks it open and null marks it closed.
    OneBDialogHost(if (state.wizardOpen) Unit else null) { unit ->
        WizardDialogContent(state, unit)
    }
    AccountPromptHost(state, services)
    TrustedSendersHost(state, services)

    // Copying to a local lets the null check smart-cast, which a property read from another class
    // may not allow.
    val content = dialogHost.content
    if (content != null) {
        content()
    }

    // Runs only when the system property is set to any value.
    if (System.getProperty("onebmail.shotGoogle") != null) {
        val accounts = accountsState.value
        // Keyed on the account list, so the effect is cancelled and restarted each time accounts
        // change.
        LaunchedEffect(accounts) {
            promptGoogleReauth(accountsState, state)
        }
    }

    // Fake services get no vault prompt.
    if (!services.isFake) {
        VaultPromptHost(services, state)
    }
}

@Composable
private fun railButtonContent(
    active: Boolean,
    colors: OneBColors,
    soon: Boolean,
    st: InteractionFractions,
    source: MutableInteractionSource,
    onClick: () -> Unit,
    icon: ImageVector,
    label: String,
) { 
                // The accent bar is offset 4dp left of this 44dp box and is 3dp wide, so it spans
                // -4dp to -1dp and sits just outside the button. This relies on Box not clipping
                // its children.
                Box(Modifier.size(44.dp)) {
                    // Accent bar marks the active item
                    if (active) Box(Modifier.align(Alignment.CenterStart).offset(x = (-4).dp).width(3.dp).height(20.dp).background(colors.accent, OneBShapes.s))
                    // Alpha comes before background and click, so "soon" items dim both the hover
                    // fill and the icon to 42% but stay clickable.
                    Box(Modifier.fillMaxSize().alpha(if (soon) 0.42f else 1f)
                        .background(st.blend(Color.Transparent, colors.bgHover, colors.bgPressed), OneBShapes.l)
                        .fluentClickable(source) { onClick() }, contentAlignment = Alignment.Center) {
                        // The active tint ignores hover. An inactive tint moves from text3 toward
                        // text2 as hover rises, and press has no effect on it.
                        OneBIcon(icon, label, size = 24.dp,
                            tint = if (active) colors.accentText else lerp(colors.text3, colors.text2, st.hover))
                    }
                }
}

/** Icon button of the navigation rail; the label and hint are shown in its tooltip. */
@Composable
private fun RailButton(
    icon: ImageVector,
    label: String,
    hint: String?,
    active: Boolean = false,
    soon: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = OneBTheme.colors
    val source = rememberSource()
    val st = rememberInteraction(source)

    OneBTooltip(
        text = label,
        hint = hint,
    ) {
        railButtonContent(active, colors, soon, st, source, onClick, icon, label)
    }
}

/**
 * Undo-send toast host. The toast is visible while `state.undoSend` is set; the last request is
 * kept so the toast can still show it while it hides after `state.undoSend` is cleared.
 */
@Composable
private fun UndoSendHost(
    state: MainState,
    actions: MailActions,
) {
    var last by remember { mutableStateOf<UndoSendRequest?>(null) }
    val current = state.undoSend
    if (current != null) {
        // Keeps the last request so the toast still has content while it hides after undoSend is
        // cleared.
        last = current
    }
    // Nothing is composed until the first request arrives; after that the toast stays composed and
    // only visible changes.
    val shown = last ?: return
    // Visibility follows the live request, not the kept one, so clearing undoSend starts the hide.
    val visible = current != null
    val message = stringResource(Res.string.M1_undo_sent)
    val subject = shown.subject
    val cmd = stringResource(Res.string.main_cmd_undo)
    val close = stringResource(Res.string.main_close)
    val tone = OneBTone.Info
    val icon = FluentIcons.send
    val window = shown.startMs to shown.endMs
    val onUndo =
        remember(actions) {
            {
                actions.undoSend()
            }
        }
    // Keyed on shown so each request gets a close handler that compares against its own instance.
    val onClose =
        remember(state, shown) {
            {
                // Identity check, so closing a toast for an older request never clears a newer
                // request that replaced it.
                if (state.undoSend === shown) {
                    state.undoSend = null
                }
                Unit
            }
        }
    OneBToast(
        visible = visible,
        text = message,
        onAction = onUndo,
        actionLabel = cmd,
        detail = subject,
        durationWindow = window,
        icon = icon,
        tone = tone,
        onDismiss = onClose,
        dismissLabel = close,
    )
}

/** The settings dialog for [section]; choosing another section or closing goes through [state]. */
@Composable
private fun SettingsDialogContent(state: MainState, section: SettingsSection) {
    SettingsDialog(section, remember { { s: SettingsSection -> state.settingsSection = s } }, remember { { state.settingsSection = null } })
}

/** The account wizard when one is provided; without it a "not available" toast. */
@Composable
private fun WizardDialogContent(state: MainState, @Suppress("UNUSED_PARAMETER") unit: Unit) {
    val wizard = LocalAccountWizard.current
    if (wizard != null) {
        wizard(remember { { state.wizardOpen = false } })
    } else {
        val text = stringResource(Res.string.main_toast_not_available)
        LaunchedEffect(Unit) { state.showToast(text); state.wizardOpen = false }
    }
}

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
        MainScreenContent(state, actions, services, dialogHost, accounts, chrome, searchFocus, welcome, folders)
    }
