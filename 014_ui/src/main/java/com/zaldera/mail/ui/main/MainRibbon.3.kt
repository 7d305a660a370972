package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.Density
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Pile
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.designsystem.OneBMenuSeparator
import com.zaldera.mail.designsystem.OneBSplitButton
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.calm.PileRibbonButton
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_density_compact
import com.zaldera.mail.ui.resources.main_density_normal
import com.zaldera.mail.ui.resources.main_density_roomy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
private fun mainRibbonDensityItems(
    scope: CoroutineScope,
    services: MailServices,
    settings: State<AppSettings>,
    menu: OneBMenuScope,
) {
    // Reading settings.value here makes the menu recompose when density changes, so the selected
    // mark follows the setting.
    val selected = settings.value.density
    // The list is fixed in size and order, so each remember below keeps the same slot across
    // recompositions. Reordering or filtering it at runtime would hand one item's cached callback
    // to another.
    for ((density, labelRes) in listOf(
        Density.COMPACT to Res.string.main_density_compact,
        Density.NORMAL to Res.string.main_density_normal,
        Density.ROOMY to Res.string.main_density_roomy,
    )) {
        menu.OneBMenuItem(
            text = stringResource(labelRes),
            onClick = remember(scope, services, density) {
                { scope.launch { densityAction(services, density) } }
            },
            selected = selected == density,
        )
    }
}

/** The "New mail" split button's menu: the dropdown arm of the pair. */
@Composable
private fun mainRibbonMailMenuItems(
    newMail: String,
    actions: MailActions,
    ctrl: String,
    addAccount: String,
    state: MainState,
    menu: OneBMenuScope,
) {
    // Repeats the primary click, with the same Ctrl+N shortcut.
    menu.OneBMenuItem(
        text = newMail,
        icon = FluentIcons.mailAdd,
        shortcut = "$ctrl+N",
        onClick = remember(actions) { { actions.compose(ComposeMode.NEW) } },
    )
    menu.OneBMenuSeparator()
    menu.OneBMenuItem(
        text = addAccount,
        icon = FluentIcons.personAdd,
        onClick = remember(state) { { state.requestAddAccount() } },
    )
}

/**
 * The ribbon's "New mail" split button: [primary action | chevron]. The primary click
 * starts a new message; the chevron opens the menu carrying "Add account".
 */
@Suppress("LongMethod", "LongParameterList", "MultipleEmitters")
@Composable
private fun mainRibbonSplitRibbon(
    newMail: String,
    actions: MailActions,
    ctrl: String,
    newItems: String,
    addAccount: String,
    state: MainState,
) {
    // Only the chevron sets this to true and only dismissal resets it. Choosing a menu item here
    // does not close the menu.
    val openState = remember { mutableStateOf(false) }
    // Both children share this Box, so the menu is anchored at the split button's top-start
    // corner.
    Box(contentAlignment = Alignment.TopStart) {
        OneBSplitButton(
            primaryText = newMail,
            primaryIcon = FluentIcons.mailAdd,
            onPrimaryClick = remember(actions) { { actions.compose(ComposeMode.NEW) } },
            onMenuToggle = remember { { openState.value = true } },
            chevronContentDescription = newItems,
            primaryTooltip = newMail,
            primaryShortcut = "$ctrl+N",
        )
        OneBMenu(
            expanded = openState.value,
            onDismissRequest = remember { { openState.value = false } },
            width = 200.dp,
        ) {
            mainRibbonMailMenuItems(newMail, actions, ctrl, addAccount, state, this)
        }
    }
}

@Composable
private fun mainRibbonReplyLaterButton(state: MainState, actions: MailActions) {
    PileRibbonButton(state = state, actions = actions, pile = Pile.REPLY_LATER)
}
