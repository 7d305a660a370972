package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Pile
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.designsystem.OneBRibbonBigButton
import com.zaldera.mail.designsystem.OneBRibbonSmallButton
import com.zaldera.mail.designsystem.OneBRibbonStack
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.calm.PileRibbonButton
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_cmd_archive
import com.zaldera.mail.ui.resources.main_cmd_block
import com.zaldera.mail.ui.resources.main_cmd_delete
import com.zaldera.mail.ui.resources.main_cmd_ignore
import com.zaldera.mail.ui.resources.main_cmd_junk
import com.zaldera.mail.ui.resources.main_cmd_new_items
import com.zaldera.mail.ui.resources.main_cmd_new_mail
import com.zaldera.mail.ui.resources.main_cmd_print
import com.zaldera.mail.ui.resources.main_tip_sync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Ribbon button for the `Pile.SET_ASIDE` pile. */
@Composable
private fun pileSetAsideButton(state: MainState, actions: MailActions) {
    PileRibbonButton(state, actions, Pile.SET_ASIDE)
}

/** Ribbon button for snoozing. */
@Composable
private fun snoozeButton(state: MainState, actions: MailActions) {
    SnoozeRibbonButton(state, actions)
}

/** Menu items of the simplified ribbon: manual sync and print. */
@Composable
private fun OneBMenuScope.simplifiedRibbonMenu(
    coroutineScope: CoroutineScope,
    services: MailServices,
    soon: () -> Unit,
    has: Boolean,
) {
    // Fire-and-forget: the sync runs in the given scope without being awaited.
    OneBMenuItem(
        stringResource(Res.string.main_tip_sync),
        { coroutineScope.launch { syncMail(services) } },
        FluentIcons.arrowSync,
        "F9",
    )
    // Unlike sync, print is disabled while `has` is false, and clicking it only runs `soon`.
    OneBMenuItem(
        stringResource(Res.string.main_cmd_print),
        soon,
        FluentIcons.print,
        enabled = has,
    )
}

/**
 * Nothing in this group reads `has`, so both buttons stay enabled whatever its value.
 */
@Composable
private fun RowScope.newMailGroup(actions: MailActions, soon: () -> Unit) {
    // Always calls compose with ComposeMode.NEW.
    OneBRibbonBigButton(
        icon = FluentIcons.mailAdd, text = stringResource(Res.string.main_cmd_new_mail),
        onClick = { actions.compose(ComposeMode.NEW) }, dropdown = true, hint = "Ctrl+N",
    )
    OneBRibbonStack {
        // Clicking this only runs `soon`.
        OneBRibbonSmallButton(
            icon = FluentIcons.add, text = stringResource(Res.string.main_cmd_new_items), onClick = soon,
            dropdown = true,
        )
    }
}

/**
 * Every command in this group is enabled only while `has` is true. The three small commands share
 * one stack, and the two big buttons follow in the order they are emitted.
 */
@Composable
private fun RowScope.mailActionsGroup(actions: MailActions, has: Boolean) {
    OneBRibbonStack {
        OneBRibbonSmallButton(
            icon = FluentIcons.mailInboxDismiss, text = stringResource(Res.string.main_cmd_ignore),
            onClick = { actions.ignore() }, enabled = has,
        )
        // Junk is the only command in this stack with a dropdown.
        OneBRibbonSmallButton(
            icon = FluentIcons.mailWarning, text = stringResource(Res.string.main_cmd_junk),
            onClick = { actions.junk() }, enabled = has, dropdown = true,
        )
        OneBRibbonSmallButton(
            icon = FluentIcons.shieldDismiss, text = stringResource(Res.string.main_cmd_block),
            onClick = { actions.blockSender() }, enabled = has,
        )
    }
    OneBRibbonBigButton(
        icon = FluentIcons.delete, text = stringResource(Res.string.main_cmd_delete),
        onClick = { actions.delete() }, enabled = has,
    )
    OneBRibbonBigButton(
        icon = FluentIcons.archive, text = stringResource(Res.string.main_cmd_archive),
        onClick = { actions.archive() }, enabled = has,
    )
}
