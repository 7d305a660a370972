/*
 * Draws the right-click menu for one conversation and turns each entry into a call on
 * `MailActions`, `MainState` or a caller callback. The request in `state.contextMenu` drives it:
 * its presence opens the menu and its position anchors it. Its conversation decides the labels,
 * icons and shortcut hints, and which folders are offered as move targets. Snooze and rule
 * creation appear only when the matching Pro services exist in `LocalServices`. Closing the menu
 * clears the request, so the next right-click must set a new one.
 */
package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntOffset

import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuSeparator
import com.zaldera.mail.designsystem.OneBSubMenu
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.calm.CalmMenuItems
import com.zaldera.mail.ui.common.ProIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_cmd_archive
import com.zaldera.mail.ui.resources.main_cmd_categorize
import com.zaldera.mail.ui.resources.main_cmd_delete
import com.zaldera.mail.ui.resources.main_cmd_flag
import com.zaldera.mail.ui.resources.main_cmd_forward
import com.zaldera.mail.ui.resources.main_cmd_move
import com.zaldera.mail.ui.resources.main_cmd_pin
import com.zaldera.mail.ui.resources.main_cmd_reply
import com.zaldera.mail.ui.resources.main_cmd_reply_all
import com.zaldera.mail.ui.resources.main_cmd_unpin
import com.zaldera.mail.ui.resources.main_key_backspace
import com.zaldera.mail.ui.resources.main_key_delete
import com.zaldera.mail.ui.resources.main_key_insert
import com.zaldera.mail.ui.resources.main_key_shift
import com.zaldera.mail.ui.resources.main_mark_read
import com.zaldera.mail.ui.resources.main_mark_unread
import com.zaldera.mail.ui.resources.main_menu_all_from
import com.zaldera.mail.ui.resources.main_menu_block
import com.zaldera.mail.ui.resources.main_menu_ignore
import com.zaldera.mail.ui.resources.main_toast_not_available
import com.zaldera.mail.ui.resources.main_unflag
import com.zaldera.mail.ui.resources.pf1_snooze_cmd
import com.zaldera.mail.ui.resources.pf4_create_rule
import com.zaldera.mail.ui.rules.RulesLaunch
import com.zaldera.mail.ui.rules.RulesIcon
import com.zaldera.mail.ui.settings.SettingsSection

import org.jetbrains.compose.resources.stringResource

/**
 * The message context menu built from the design-system popup family (`OneBMenu`).
 *
 * It is shown at the position held in `state.contextMenu` for that request's conversation;
 * dismissing it clears the request (`state.contextMenu = null`).
 */
@Composable
internal fun MessageContextMenu(
    state: MainState,
    actions: MailActions,
    folders: List<Folder>,
    onSearchSender: (String) -> Unit,
) {
    // A null request means the menu is closed; `c` is then null too, and every item below depends
    // on it.
    val req = state.contextMenu
    val c = req?.conversation
    // The localized name of the Shift key is spliced into shortcut hints, so Reply All reads
    // "Ctrl+<shift>+R" in the user's language.
    val shift = stringResource(Res.string.main_key_shift)
    // "Not available yet" toast; none of the items below currently uses it.
    val soonText = stringResource(Res.string.main_toast_not_available)
    val soon = remember(state, soonText) { { state.showToast(soonText) } }
    // `expanded` follows the request directly. The anchor falls back to `IntOffset.Zero` only so
    // the menu still gets a position while closed. Dismissing the menu nulls the request, which
    // collapses it on the next recomposition.
    OneBMenu(
        expanded = req != null,
        onDismiss = { state.contextMenu = null },
        anchor = MenuAnchor.AtPoint(req?.position ?: IntOffset.Zero),
    ) {
        // With no conversation, the content lambda exits early and the menu renders no items. Past
        // this line `c` is non-null for every item.
        if (c == null) return@OneBMenu
        // Each click lambda is remembered with its inputs as keys. It stays the same instance
        // across recompositions and is rebuilt only when `actions` (or the conversation) changes.
        OneBMenuItem(
            text = stringResource(Res.string.main_cmd_reply),
            onClick = remember(actions) { { actions.compose(ComposeMode.REPLY) } },
            icon = FluentIcons.arrowReply,
            shortcut = "Ctrl+R",
        )
        OneBMenuItem(
            text = stringResource(Res.string.main_cmd_reply_all),
            onClick = remember(actions) { { actions.compose(ComposeMode.REPLY_ALL) } },
            icon = FluentIcons.arrowReplyAll,
            shortcut = "Ctrl+$shift+R",
        )
        OneBMenuItem(
            text = stringResource(Res.string.main_cmd_forward),
            onClick = remember(actions) { { actions.compose(ComposeMode.FORWARD) } },
            icon = FluentIcons.arrowForward,
            shortcut = "Ctrl+F",
        )
        OneBMenuSeparator()
        // Label, icon and shortcut all switch on `c.isUnread`. An unread conversation shows "mark
        // read", the read icon and Ctrl+Q; a read one shows "mark unread" and Ctrl+U. Both cases
        // call `setSeen(c)`, and how it treats the current state is decided in `MailActions`.
        OneBMenuItem(
            text = stringResource(if (c.isUnread) Res.string.main_mark_read else Res.string.main_mark_unread),
            onClick = remember(actions, c) { { actions.setSeen(c) } },
            icon = if (c.isUnread) FluentIcons.mailRead else FluentIcons.mailUnread,
            shortcut = if (c.isUnread) "Ctrl+Q" else "Ctrl+U",
        )
        // Only the label changes with `c.flagged`; the icon stays the same. The hint is the
        // localized name of the Insert key.
        OneBMenuItem(
            text = stringResource(if (c.flagged) Res.string.main_unflag else Res.string.main_cmd_flag),
            onClick = remember(actions, c) { { actions.toggleFlag(c) } },
            icon = FluentIcons.flag,
            shortcut = stringResource(Res.string.main_key_insert),
        )
        // Pin has no shortcut hint; the label switches on `c.pinned`.
        OneBMenuItem(
            text = stringResource(if (c.pinned) Res.string.main_cmd_unpin else Res.string.main_cmd_pin),
            onClick = remember(actions, c) { { actions.togglePin(c) } },
            icon = FluentIcons.pin,
        )
        // Snooze (Pro): opens the snooze picker ([SnoozeRequest]) for this conversation at the
        // menu's position instead of snoozing right away.
        if (LocalServices.current.pro != null) {
            // `req` is non-null here because `c` came from it. Its position is captured so the
            // snooze picker opens where the menu was.
            val at = req.position
            val s = stringResource(Res.string.pf1_snooze_cmd)
            // The appended ellipsis marks an item that opens further UI. The click only stores a
            // `SnoozeRequest` in state and leaves showing the picker to whatever reads it.
            OneBMenuItem(text = "$s\u2026", onClick = remember(state, c, at) { { state.snoozeRequest = SnoozeRequest(c, at) } }, icon = ProIcons.Snooze)
        }
        // Calmer-sender items for this conversation.
        CalmMenuItems(state, c)
        OneBSubMenu(
            text = stringResource(Res.string.main_cmd_categorize),
            icon = FluentIcons.tag,
            content = {
                OneBMenuItem("Important", onClick = {})
                OneBMenuItem("Personal", onClick = {})
                OneBMenuItem("Work", onClick = {})
                OneBMenuItem("Financial", onClick = {})
                OneBMenuItem("Travel", onClick = {})
                OneBMenuItem("E-Commerce", onClick = {})
                OneBMenuItem("Transactions", onClick = {})
                OneBMenuItem("Receipts", onClick = {})
                OneBMenuItem("Newsletters", onClick = {})
                OneBMenuItem("Notifications", onClick = {})
                OneBMenuItem("Social", onClick = {})
                OneBMenuItem("Shared", onClick = {})
                OneBMenuSeparator()
                OneBMenuItem("None", onClick = {})
            },
        )
        OneBMenuSeparator()
        OneBSubMenu(
            text = stringResource(Res.string.main_cmd_move),
            icon = FluentIcons.folderArrowRight,
            content = {
                // Move targets: folders of the same account, minus All/Flagged/Outbox and
                // the folders already holding the conversation.
                for (f in folders.filter {
                    // For a conversation in account A's Inbox, the folders A/Inbox, A/Archive,
                    // A/All and B/Inbox leave only A/Archive. The Inbox already holds it, All is
                    // excluded by role, and B is another account.
                    it.accountId == c.accountId &&
                        it.role != FolderRole.ALL &&
                        it.role != FolderRole.FLAGGED &&
                        it.role != FolderRole.OUTBOX &&
                        it.id !in c.folderIds
                }) {
                    // The remember keys include `f`, so each entry's lambda moves to `f.id` of its
                    // own folder even when the filtered list changes.
                    OneBMenuItem(
                        f.name,
                        onClick = remember(actions, c, f) { { actions.move(c, f.id) } },
                        icon = folderIcon(f),
                    )
                }
            },
        )
        // The hint shows the localized Backspace key name.
        OneBMenuItem(
            text = stringResource(Res.string.main_cmd_archive),
            onClick = remember(actions, c) { { actions.archive(c) } },
            icon = FluentIcons.archive,
            shortcut = stringResource(Res.string.main_key_backspace),
        )
        OneBMenuItem(
            text = stringResource(Res.string.main_menu_ignore),
            onClick = remember(actions, c) { { actions.ignore(c) } },
            icon = FluentIcons.mailInboxDismiss,
        )
        // Searches by the sender of the conversation's latest message only. The search itself is
        // left to the caller's `onSearchSender`.
        OneBMenuItem(
            text = stringResource(Res.string.main_menu_all_from),
            onClick = remember(onSearchSender, c) { { onSearchSender(c.latest.from.email) } },
            icon = FluentIcons.person,
        )
        // Create a rule from the latest sender (only when Pro rules are available), then open
        // the rules settings.
        if (LocalServices.current.pro?.rules != null) {
            // The conversation's account email, or null if that account isn't found.
            val accountEmail = LocalServices.current.accounts.account(c.accountId)?.email
            // The account email passed along may be null when the account lookup fails.
            val s = stringResource(Res.string.pf4_create_rule)
            // The order of the two steps matters. First the rule draft is seeded with the sender
            // and account email, then the settings section is switched to Rules so the draft is
            // shown.
            OneBMenuItem(text = s, onClick = remember(c, accountEmail, state) { { RulesLaunch.fromSender(c.latest.from.email, accountEmail); state.settingsSection = SettingsSection.RULES } }, icon = RulesIcon)
        }
        // Block and Delete sit in their own group, apart from the routine actions above.
        OneBMenuSeparator()
        OneBMenuItem(
            text = stringResource(Res.string.main_menu_block),
            onClick = remember(actions, c) { { actions.blockSender(c) } },
            icon = FluentIcons.shieldDismiss,
        )
        // `danger = true` asks the design-system item to style Delete as destructive. The hint is
        // the localized Delete key name.
        OneBMenuItem(
            text = stringResource(Res.string.main_cmd_delete),
            onClick = remember(actions, c) { { actions.delete(c) } },
            icon = FluentIcons.delete,
            shortcut = stringResource(Res.string.main_key_delete),
            danger = true,
        )
    }
}
