package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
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
import com.zaldera.mail.ui.localServices
import com.zaldera.mail.ui.theme.EndPreviewOnSettingsClose
import kotlinx.coroutines.launch

// The MainScreen composable builds the screen's remembered state, mail actions, key handler and
// effects, then provides the locals around the screen content.
// Helpers used here and declared elsewhere in this file:
//   private fun zoomAction(scope: CoroutineScope, services: MailServices, dir: Int): Unit
//   private fun chromeEffect(chrome: WindowChrome, keyHandler: State<(KeyEvent) -> Boolean>, scope: DisposableEffectScope): DisposableEffectResult
//   private fun screenContent(colors: OneBColors, state: MainState, actions: MailActions, services: MailServices, dialogHost: DialogHost, accounts: State<List<Account>>, chrome: WindowChrome, searchFocus: FocusRequester, welcome: Boolean, folders: State<List<Folder>>)
//   private fun handleKey(event: KeyEvent, state: MainState, actions: MailActions, searchFocus: FocusRequester, onSearch: () -> Unit): Boolean
@Composable
fun MainScreen(chrome: WindowChrome, shot: ShotOptions = ShotOptions()) {
    val services = localServices.current
    val colors = OneBTheme.colors
    // Adopt a state that WindowDecor retained for us, else start from a fresh one.
    val state = remember { (WindowDecor.takeRetained() as? MainState) ?: MainState(shot) }
    // Keep the state alive across a main-window close.
    DisposableEffect(state) { WindowDecor.retain(state); onDispose { WindowDecor.release(state) } }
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
    // The same requester goes to handleKey and screenContent, so a key shortcut can move focus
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
            handleKey(e, state, actions, searchFocus) { scope.launch { runCatching { services.search.open() } } }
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
            val draft = services.sender.prepare(ComposeMode.NEW, null, acc.id).copy(
                to = listOf(
                    com.zaldera.mail.core.model.Address(
                        "lucia@example.com"
                    )
                ),
                subject = subject
            )
            val now = System.currentTimeMillis()
            // The send is scheduled 30 seconds after the services clock's current instant.
            val item = services.sender.send(draft, services.clock.instant().plusSeconds(30))
            // The undo window runs from now to now + 30,000 ms to match the send delay; for
            // example, now = 1,000 gives an end of 31,000.
            state.showUndoSend(UndoSendRequest(item.draftId, subject, now, now + 30_000L, draft.copy(draftId = item.draftId)))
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
        localMainState provides state,
        com.zaldera.mail.ui.common.localDialogHost provides dialogHost,
    ) {
        screenContent(
            colors, state, actions, services, dialogHost, accountsState, chrome, searchFocus, welcome, foldersState,
        )
    }
}
