/*
 * Draws the mail screen's command ribbon in one of two layouts: a classic ribbon of labelled
 * groups, or a simplified single row of icon commands. MainRibbon derives the shared inputs once
 * (the open-message flag, the placeholder handler and the folder move menu) and hands them to
 * whichever variant is active. Both variants wire their layout toggle to the same
 * actions.simplifiedRibbonToggle, so one action flips between them. Commands that need a message
 * are enabled only while state.openMail is non-null.
 */
package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBRibbonBar
import com.zaldera.mail.designsystem.OneBRibbonGroup
import com.zaldera.mail.designsystem.OneBRibbonIconCommand
import com.zaldera.mail.designsystem.OneBRibbonSmallButton
import com.zaldera.mail.designsystem.OneBRibbonStack
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.common_delete
import com.zaldera.mail.ui.resources.main_cmd_categorize
import com.zaldera.mail.ui.resources.main_cmd_filter_mail
import com.zaldera.mail.ui.resources.main_cmd_find_people
import com.zaldera.mail.ui.resources.main_cmd_followup
import com.zaldera.mail.ui.resources.main_cmd_forward
import com.zaldera.mail.ui.resources.main_cmd_new_mail
import com.zaldera.mail.ui.resources.main_cmd_print
import com.zaldera.mail.ui.resources.main_cmd_read_unread_classic
import com.zaldera.mail.ui.resources.main_cmd_reply
import com.zaldera.mail.ui.resources.main_cmd_reply_all
import com.zaldera.mail.ui.resources.main_cmd_simplified_ribbon
import com.zaldera.mail.ui.resources.main_grp_delete
import com.zaldera.mail.ui.resources.main_grp_find
import com.zaldera.mail.ui.resources.main_grp_move
import com.zaldera.mail.ui.resources.main_grp_new
import com.zaldera.mail.ui.resources.main_grp_respond
import com.zaldera.mail.ui.resources.main_grp_tags
import org.jetbrains.compose.resources.stringResource

@Composable
fun MainRibbon(
    state: MainState,
    actions: MailActions,
    modifier: Modifier = Modifier,
) {
    // Handler for commands that have no behaviour yet; many buttons in both layouts route to it
    // instead of a real action.
    val soon = actions.notYetAvailable
    // Gates every message-specific command: with no open mail, buttons such as delete, reply and
    // read/unread render disabled.
    val has = state.openMail != null
    // Either flag alone selects the simplified layout; for example, state.simplifiedRibbon false
    // with uiSettings.simplifiedRibbon true still gives the simplified ribbon, and classic shows
    // only when both are false.
    val simplified = state.simplifiedRibbon || state.uiSettings.simplifiedRibbon
    // Builds one menu item per entry in actions.folderTree, in that list's order; choosing an item
    // calls actions.move with that folder's path.
    val moveMenu: @Composable ColumnScope.() -> Unit = {
        actions.folderTree.forEach { f ->
            DropdownMenuItem(text = { Text(f.name) }, onClick = { actions.move(f.path) })
        }
    }
    // Both branches receive the same toggle action, under the parameter name that matches the
    // direction of the switch.
    if (simplified) SimplifiedRibbon(
        state = state,
        actions = actions,
        has = has,
        soon = soon,
        moveMenu = moveMenu,
        toClassic = actions.simplifiedRibbonToggle,
        modifier = modifier,
    ) else ClassicRibbon(
        state = state,
        actions = actions,
        has = has,
        soon = soon,
        moveMenu = moveMenu,
        toSimplified = actions.simplifiedRibbonToggle,
        modifier = modifier,
    )
}

@Composable
@Suppress("LongParameterList")
private fun ClassicRibbon(
    state: MainState,
    actions: MailActions,
    has: Boolean,
    soon: () -> Unit,
    moveMenu: @Composable ColumnScope.() -> Unit,
    toSimplified: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The bar's onToggle and the corner button below both use the same toggle action.
    OneBRibbonBar(modifier, onToggle = actions.simplifiedRibbonToggle) {
        // Only the New group is marked with mailTab = true.
        OneBRibbonGroup(stringResource(Res.string.main_grp_new), mailTab = true) {
            // Passes the group's content scope so the helper emits its buttons into this group.
            classicRibbonNewGroup(actions, soon, this)
        }
        OneBRibbonGroup(stringResource(Res.string.main_grp_delete)) {
            classicRibbonDeleteGroup(actions, has, this)
        }
        OneBRibbonGroup(stringResource(Res.string.main_grp_respond)) {
            classicRibbonRespondGroup(actions, has, this)
        }
        OneBRibbonGroup(stringResource(Res.string.main_grp_move)) {
            // The move group receives the folder menu together with the open-mail gate and the
            // placeholder handler.
            classicRibbonMoveGroup(has, moveMenu, soon, this)
        }
        OneBRibbonGroup(stringResource(Res.string.main_grp_tags)) {
            // Stacks the three tag commands vertically as small buttons inside one group.
            OneBRibbonStack {
                // Calls actions.setSeen() for the open message; disabled when no mail is open.
                OneBRibbonSmallButton(
                    FluentIcons.MailRead,
                    stringResource(Res.string.main_cmd_read_unread_classic),
                    { actions.setSeen() },
                    enabled = has,
                )
                // Categorize is still gated on an open message even though its click only reaches
                // the placeholder handler.
                OneBRibbonSmallButton(
                    FluentIcons.Tag,
                    stringResource(Res.string.main_cmd_categorize),
                    soon,
                    enabled = has,
                    menuArrow = true,
                )
                // Calls actions.toggleFlag() directly on click.
                OneBRibbonSmallButton(
                    FluentIcons.Flag,
                    stringResource(Res.string.main_cmd_followup),
                    { actions.toggleFlag() },
                    enabled = has,
                    menuArrow = true,
                )
            }
        }
        // None of the find commands is gated by the open-mail flag, so they stay enabled with no
        // message open.
        OneBRibbonGroup(stringResource(Res.string.main_grp_find)) {
            OneBRibbonStack {
                OneBRibbonSmallButton(
                    FluentIcons.People,
                    stringResource(Res.string.main_cmd_find_people),
                    soon,
                )
                OneBRibbonSmallButton(
                    FluentIcons.Filter,
                    stringResource(Res.string.main_cmd_filter_mail),
                    soon,
                    menuArrow = true,
                )
                OneBRibbonSmallButton(
                    FluentIcons.Print,
                    stringResource(Res.string.main_cmd_print),
                    soon,
                )
            }
        }
        // The weighted spacer takes the leftover width of the bar so the toggle button lands at
        // the far end.
        Spacer(Modifier.weight(1f))
        // Switch to the simplified ribbon, pinned to the bottom-right corner of the bar.
        Box(
            Modifier
                .fillMaxHeight()
                .padding(bottom = 4.dp),
            contentAlignment = Alignment.BottomEnd,
        ) {
            // The upward chevron switches to the simplified layout.
            OneBRibbonIconCommand(
                FluentIcons.ChevronUp,
                stringResource(Res.string.main_cmd_simplified_ribbon),
                toSimplified,
            )
        }
    }
}

/**
 * Lays out a flat row of icon-only commands in place of groups; delete and reply call real
 * actions, while new mail, reply all, forward, find people and print go to the placeholder
 * handler.
 */
@Composable
@Suppress("LongParameterList", "UNUSED_PARAMETER")
private fun SimplifiedRibbon(
    state: MainState,
    actions: MailActions,
    has: Boolean,
    soon: () -> Unit,
    moveMenu: @Composable ColumnScope.() -> Unit,
    toClassic: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OneBRibbonBar(modifier, onToggle = actions.simplifiedRibbonToggle) {
        OneBRibbonIconCommand(
            FluentIcons.NewMail,
            stringResource(Res.string.main_cmd_new_mail),
            soon,
        )
        // Calls actions.delete(), enabled only while a message is open.
        OneBRibbonIconCommand(
            FluentIcons.Delete,
            stringResource(Res.string.common_delete),
            { actions.delete() },
            enabled = has,
        )
        OneBRibbonIconCommand(
            FluentIcons.Reply,
            stringResource(Res.string.main_cmd_reply),
            { actions.reply() },
            enabled = has,
        )
        // Reply all and forward are disabled without an open message, yet on click they reach only
        // the placeholder handler.
        OneBRibbonIconCommand(FluentIcons.ReplyAll, stringResource(Res.string.main_cmd_reply_all), soon, enabled = has)
        OneBRibbonIconCommand(FluentIcons.Forward, stringResource(Res.string.main_cmd_forward), soon, enabled = has)
        // Find people and print are always enabled, as in the classic Find group.
        OneBRibbonIconCommand(FluentIcons.People, stringResource(Res.string.main_cmd_find_people), soon)
        OneBRibbonIconCommand(FluentIcons.Print, stringResource(Res.string.main_cmd_print), soon)
        // Pushes the toggle to the end of the row, mirroring the classic layout.
        Spacer(Modifier.weight(1f))
        // The downward chevron returns to the classic layout; it uses the same label resource as
        // the classic toggle button.
        OneBRibbonIconCommand(
            FluentIcons.ChevronDown,
            stringResource(Res.string.main_cmd_simplified_ribbon),
            toClassic,
        )
    }
}
