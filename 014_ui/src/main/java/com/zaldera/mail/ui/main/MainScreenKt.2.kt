package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.designsystem.OneBDialogHost
import com.zaldera.mail.ui.WindowChrome
import com.zaldera.mail.ui.calm.CalmHost
import com.zaldera.mail.ui.common.DialogHost
import com.zaldera.mail.ui.settings.SettingsSection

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
    val onEmail = remember { { email: String -> messageMenuEmail(state, email) } }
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
            shotGoogle(accountsState, state)
        }
    }

    // Fake services get no vault prompt.
    if (!services.isFake()) {
        VaultPromptHost(services, state)
    }
}
