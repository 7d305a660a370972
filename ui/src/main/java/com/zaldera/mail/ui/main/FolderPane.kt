package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.hoverable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBAccountHeading
import com.zaldera.mail.designsystem.OneBCollapsible
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBNavItem
import com.zaldera.mail.designsystem.OneBSectionHeader
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBVerticalScrollbar
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.calm.CalmFavorites
import com.zaldera.mail.ui.common.ProIcons
import com.zaldera.mail.ui.newsletters.SubscriptionsNavItem
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.flagged
import com.zaldera.mail.ui.resources.main_favourites
import com.zaldera.mail.ui.resources.main_list_favorite
import com.zaldera.mail.ui.resources.main_rb_send_receive
import com.zaldera.mail.ui.resources.main_unified_drafts
import com.zaldera.mail.ui.resources.main_unified_inbox
import com.zaldera.mail.ui.resources.main_unified_sent
import com.zaldera.mail.ui.resources.pf1_scheduled
import com.zaldera.mail.ui.resources.pf1_snoozed
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** The glyph for a folder, by its role. */
fun folderIcon(f: Folder): ImageVector = when (f.role) {
    FolderRole.INBOX -> FluentIcons.mailInbox
    FolderRole.DRAFTS -> FluentIcons.document
    FolderRole.SENT -> FluentIcons.send
    FolderRole.ARCHIVE -> FluentIcons.archive
    FolderRole.JUNK -> FluentIcons.mailWarning
    FolderRole.TRASH -> FluentIcons.delete
    FolderRole.ALL -> FluentIcons.mailMultiple
    FolderRole.FLAGGED -> FluentIcons.flag
    FolderRole.OUTBOX -> FluentIcons.mailClock
    FolderRole.REGULAR -> FluentIcons.folderOpen
}

/** Role folders come first in this order; the rest follow by their own order and name. */
private val ROLE_ORDER = listOf(
    FolderRole.INBOX, FolderRole.DRAFTS, FolderRole.SENT, FolderRole.ARCHIVE, FolderRole.ALL,
    FolderRole.FLAGGED, FolderRole.OUTBOX, FolderRole.JUNK, FolderRole.TRASH, FolderRole.REGULAR,
)

/**
 * The folder pane: Favourites (the unified mailboxes, favourite folders and the Pro views), then
 * one collapsible section per account with its folder tree and unread counts. A right click on
 * a folder adds it to or removes it from the favourites.
 */
@Composable
fun FolderPane(state: MainState, folders: List<Folder>, modifier: Modifier = Modifier) {
    val services = LocalServices.current
    val colors = OneBTheme.colors
    val scope = rememberCoroutineScope()
    val settings by services.settings.values.collectAsState()
    val accountsState = services.accounts.accounts.collectAsState()
    val accounts = accountsState.value
    val collapsed = settings.collapsedFolders.orEmpty()
    val unifiedUnread by remember { services.store.unreadCount(MailboxSelector.Unified(FolderRole.INBOX)) }
        .collectAsState(0)
    val scroll = rememberScrollState()
    val hoverSource = rememberSource()
    val hovered by hoverSource.collectIsHoveredAsState()
    // Several accounts: each favourite folder carries its account's colour.
    val colorOf = remember(accounts, colors) {
        if (accounts.size > 1) accounts.associate { it.id to colors.account(it.color.ordinal) } else emptyMap()
    }

    fun isOpen(mailbox: MailboxSelector) = state.mailbox == mailbox && state.special == null && state.search == null

    Box(modifier.hoverable(hoverSource)) {
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(start = 4.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        ) {
            val favOpen = "fav" !in collapsed
            OneBSectionHeader(favOpen, { scope.launch { toggleCollapsedFolder(services, "fav", accountsState) } }) {
                OneBIcon(FluentIcons.star, null, size = 16.dp, tint = colors.text2)
                Spacer(Modifier.width(6.dp))
                OneBText(stringResource(Res.string.main_favourites), style = OneBTheme.typography.bodyStrong, color = colors.text, maxLines = 1)
            }
            OneBCollapsible(favOpen) {
                Column(Modifier.fillMaxWidth()) {
                    val inbox = MailboxSelector.Unified(FolderRole.INBOX)
                    OneBNavItem(
                        stringResource(Res.string.main_unified_inbox), FluentIcons.mailInbox, isOpen(inbox),
                        { state.open(inbox) }, count = unifiedUnread,
                    )
                    CalmFavorites(state)
                    val favIds = settings.favoriteFolders.orEmpty()
                    favIds.mapNotNull { id -> folders.firstOrNull { it.id.value == id } }.forEach { f ->
                        FolderItem(f, 0, state, accountDot = colorOf[f.accountId])
                    }
                    OneBNavItem(
                        stringResource(Res.string.flagged), FluentIcons.flag, isOpen(MailboxSelector.Flagged),
                        { state.open(MailboxSelector.Flagged) },
                    )
                    val sent = MailboxSelector.Unified(FolderRole.SENT)
                    OneBNavItem(stringResource(Res.string.main_unified_sent), FluentIcons.send, isOpen(sent), { state.open(sent) })
                    val drafts = MailboxSelector.Unified(FolderRole.DRAFTS)
                    OneBNavItem(stringResource(Res.string.main_unified_drafts), FluentIcons.document, isOpen(drafts), { state.open(drafts) })
                    if (services.pro != null) {
                        OneBNavItem(
                            stringResource(Res.string.pf1_scheduled), FluentIcons.mailClock,
                            state.special == SpecialView.SCHEDULED && state.search == null,
                            { state.openSpecial(SpecialView.SCHEDULED) }, count = scheduledItems().size, countMuted = true,
                        )
                        OneBNavItem(
                            stringResource(Res.string.pf1_snoozed), ProIcons.Snooze,
                            state.special == SpecialView.SNOOZED && state.search == null,
                            { state.openSpecial(SpecialView.SNOOZED) }, count = snoozedItems().size, countMuted = true,
                        )
                    }
                    SubscriptionsNavItem(state)
                }
            }
            for (account in accounts) {
                Spacer(Modifier.height(8.dp))
                AccountSection(account, folders.filter { it.accountId == account.id }, account.id.value !in collapsed, state) {
                    scope.launch { toggleCollapsedFolder(services, account.id.value, accountsState) }
                }
            }
        }
        OneBVerticalScrollbar(rememberScrollbarAdapter(scroll), hovered, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/** One account: its heading, and when open, its folders as a tree. */
@Composable
private fun AccountSection(
    account: Account,
    folders: List<Folder>,
    open: Boolean,
    state: MainState,
    onToggle: () -> Unit,
) {
    val colors = OneBTheme.colors
    OneBSectionHeader(open, onToggle, height = 44.dp) {
        OneBAccountHeading(account.displayName, account.email, colors.account(account.color.ordinal))
    }
    OneBCollapsible(open) {
        Column(Modifier.fillMaxWidth()) {
            val children = remember(folders) { folders.groupBy { it.parentId } }
            // Parents that aren't in the list (unsubscribed or unknown) put their children at the
            // top level, so no folder goes missing.
            val ids = remember(folders) { folders.map { it.id }.toSet() }
            val roots = folders.filter { it.parentId == null || it.parentId !in ids }
            for (f in sortFolders(roots)) FolderBranch(f, 0, children, state)
        }
    }
}

@Composable
private fun FolderBranch(
    f: Folder,
    depth: Int,
    children: Map<FolderId?, List<Folder>>,
    state: MainState,
) {
    FolderItem(f, depth, state)
    for (child in sortFolders(children[f.id].orEmpty())) FolderBranch(child, depth + 1, children, state)
}

/** A folder row; a right click opens its menu (favourite, sync) at the pointer. */
@Composable
private fun FolderItem(
    f: Folder,
    depth: Int,
    state: MainState,
    accountDot: androidx.compose.ui.graphics.Color? = null,
) {
    val services = LocalServices.current
    val scope = rememberCoroutineScope()
    val settings by services.settings.values.collectAsState()
    var menuAt by remember { mutableStateOf<IntOffset?>(null) }
    val target = MailboxSelector.InFolder(f.id)
    // Drafts count what they hold, greyed; every other folder counts its unread mail.
    val drafts = f.role == FolderRole.DRAFTS
    Box {
        OneBNavItem(
            label = f.name,
            icon = folderIcon(f),
            selected = state.mailbox == target && state.special == null && state.search == null,
            onClick = { state.open(target) },
            count = if (drafts) f.totalCount else f.unreadCount,
            countMuted = drafts,
            indent = 28.dp + 16.dp * depth,
            accountDot = accountDot,
            onSecondaryClick = { pos -> menuAt = IntOffset(pos.x.toInt(), pos.y.toInt()) },
        )
        menuAt?.let { at ->
            OneBMenu(expanded = true, onDismiss = { menuAt = null }, anchor = MenuAnchor.AtPoint(at)) {
                OneBMenuItem(
                    stringResource(Res.string.main_list_favorite),
                    { menuAt = null; scope.launch { toggleFavoriteFolder(services, f) } },
                    icon = FluentIcons.star,
                    checked = f.id.value in settings.favoriteFolders.orEmpty(),
                )
                OneBMenuItem(
                    stringResource(Res.string.main_rb_send_receive),
                    { menuAt = null; scope.launch { runCatching { services.sync.syncFolder(f.id) } } },
                    icon = FluentIcons.arrowSync,
                )
            }
        }
    }
}

private fun sortFolders(list: List<Folder>): List<Folder> =
    list.sortedWith(compareBy<Folder>({ ROLE_ORDER.indexOf(it.role) }, { it.order }, { it.name.lowercase() }))
