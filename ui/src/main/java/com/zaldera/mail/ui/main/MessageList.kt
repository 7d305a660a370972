/*
 * Renders the mail list pane. When a special view is set and no search is active, that view is
 * drawn instead. Otherwise the mailbox, tab, tray, list filter, sort and threading from MainState
 * are combined into a ConversationQuery, and conversations, counts and the Other badge are
 * collected from the store. Unread returned (snoozed) rows are placed above the date groups. The
 * remaining rows are sorted and grouped by date, and the flattened order is written back to
 * state.visibleRows after each composition. Paging grows a 500-row window as the user scrolls, and
 * a keyboard selection is turned into a LazyColumn index assuming one header item per section or
 * group.
 */
package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.ui.common.DateGroup
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.flagged
import com.zaldera.mail.ui.resources.group_last_week
import com.zaldera.mail.ui.resources.group_older
import com.zaldera.mail.ui.resources.group_pinned
import com.zaldera.mail.ui.resources.group_this_week
import com.zaldera.mail.ui.resources.group_today
import com.zaldera.mail.ui.resources.group_yesterday
import com.zaldera.mail.ui.resources.main_unified_drafts
import com.zaldera.mail.ui.resources.main_unified_inbox
import com.zaldera.mail.ui.resources.main_unified_sent
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.SortOrder
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBPivotTab
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBVerticalScrollbar
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.panelShadow
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.LocalDateFormats
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.calm.CalmList
import com.zaldera.mail.ui.calm.CalmList.shownTray
import com.zaldera.mail.ui.calm.CalmList.slideFor
import com.zaldera.mail.ui.calm.Trays
import com.zaldera.mail.ui.calm.traysAsFolders
import com.zaldera.mail.ui.calm.traysMode
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.ui.newsletters.SubscriptionsView
import com.zaldera.mail.ui.resources.main_accounts_count
import com.zaldera.mail.ui.resources.main_list_favorite
import com.zaldera.mail.ui.resources.main_list_info
import com.zaldera.mail.ui.resources.main_list_select
import com.zaldera.mail.ui.resources.main_list_sort_newest
import com.zaldera.mail.ui.resources.main_list_sort_oldest
import com.zaldera.mail.ui.resources.main_search_results
import com.zaldera.mail.ui.resources.tab_focused
import com.zaldera.mail.ui.resources.tab_other
import org.jetbrains.compose.resources.pluralStringResource
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBChevron
import com.zaldera.mail.designsystem.fluentClickable
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.ui.common.InboxZeroArt
import com.zaldera.mail.ui.resources.main_empty_body
import com.zaldera.mail.ui.resources.main_empty_search
import com.zaldera.mail.ui.resources.main_empty_title
import com.zaldera.mail.ui.resources.v1_empty_focused
import com.zaldera.mail.ui.resources.main_list_filter
import com.zaldera.mail.ui.resources.main_list_filterAll
import com.zaldera.mail.ui.resources.main_list_filterUnread
import com.zaldera.mail.ui.resources.main_filter_attachments
import com.zaldera.mail.ui.resources.main_filter_flagged

/**
 * Label resource for each DateGroup section header, including the PINNED group.
 */
internal val groupLabels: Map<DateGroup, StringResource> = mapOf(
    DateGroup.PINNED to Res.string.group_pinned,
    DateGroup.TODAY to Res.string.group_today,
    DateGroup.YESTERDAY to Res.string.group_yesterday,
    DateGroup.THIS_WEEK to Res.string.group_this_week,
    DateGroup.LAST_WEEK to Res.string.group_last_week,
    DateGroup.OLDER to Res.string.group_older,
)

/**
 * Composable only because stringResource needs composition. A folder selector looks its id up in
 * folders and falls back to an empty string when no folder matches. Flagged and the unified roles
 * map to fixed resources, and every unified role other than SENT and DRAFTS gets the unified Inbox
 * title.
 */
@Composable
fun mailboxTitle(mailbox: MailboxSelector, folders: List<Folder>): String = when (mailbox) {
    is MailboxSelector.InFolder -> folders.firstOrNull { it.id == mailbox.folderId }?.name ?: ""
    MailboxSelector.Flagged -> stringResource(Res.string.flagged)
    is MailboxSelector.Unified -> when (mailbox.role) {
        FolderRole.SENT -> stringResource(Res.string.main_unified_sent)
        FolderRole.DRAFTS -> stringResource(Res.string.main_unified_drafts)
        else -> stringResource(Res.string.main_unified_inbox)
    }
}

@Composable
fun MessageList(
    state: MainState,
    actions: MailActions,
    folders: List<Folder>,
    modifier: Modifier = Modifier,
) {
    // A special view replaces the mailbox list unless a search is active.
    val special = state.special
    // A search takes priority over a special view: with a query active, the normal list below
    // shows the search rows.
    if (special != null && state.search == null) {
        when (special) {
            SpecialView.SUBSCRIPTIONS -> SubscriptionsView(state, modifier = modifier)
            // The piles and the follow-up waiting list are the calm layer's lists.
            SpecialView.LATER, SpecialView.ASIDE, SpecialView.WAITING -> CalmList.SpecialListFor(state, special, actions, modifier)
            else -> SpecialList(state, special, actions, modifier = modifier)
        }
        // Returning here skips every remember, flow collection and effect below, so none of the
        // store flows are collected while a special view is shown.
        return
    }

    val services = LocalServices.current
    val formats = LocalDateFormats.current
    val colors = OneBTheme.colors

    // Both are collected without an initial value, so a change to settings or the account list
    // recomposes the whole pane.
    val settings by services.settings.values.collectAsState()
    val accounts by services.accounts.accounts.collectAsState()

    // Focused/Other only exists for the Inbox, which is either the unified Inbox or
    // the INBOX folder selected directly.
    val resolvedFolder = (state.mailbox as? MailboxSelector.InFolder)
        ?.let { selector -> folders.firstOrNull { folder -> folder.id == selector.folderId } }
    // isInbox is false during any search, which also turns off tabs, trays and the returned
    // section for search results. Example: Unified(INBOX), or a folder whose role is INBOX, counts
    // as the Inbox when no search is set.
    val isInbox = state.search == null &&
        (state.mailbox == MailboxSelector.Unified(FolderRole.INBOX) ||
            resolvedFolder?.role == FolderRole.INBOX)
    // With trays on (Pro), the trays split the Inbox instead of Focused/Other.
    val trays = isInbox && traysMode()
    val asFolders = traysAsFolders()
    // Non-null only in trays mode. It narrows the query to one tray and is also passed to slideFor
    // and the tray header.
    val shownTray = if (trays) state.shownTray(asFolders) else null
    // Tab filtering needs the Inbox, the focusedInbox setting and trays off. When it is false the
    // query's tab is null, so mail from both tabs is listed together.
    val filteringTabs = isInbox && settings.focusedInbox && !trays

    // The unified view and search results span accounts; a single folder is one account's mail.
    val showingUnified = state.mailbox is MailboxSelector.InFolder == false || state.search != null

    // True for a SENT folder and for the unified Sent view; it is passed on to the row content.
    val sentList = resolvedFolder?.role == FolderRole.SENT ||
        state.mailbox == MailboxSelector.Unified(FolderRole.SENT)
    // The sort is session-only and starts newest-first.
    var newestFirst by remember { mutableStateOf(true) }
    // The loaded window grows as the user scrolls; it resets when the mailbox or tab changes.
    val mailbox = state.mailbox
    // Keyed on mailbox and tab, so switching either restarts at 500 rows. Changing the filter,
    // sort or tray keeps the current, possibly grown window.
    var limit by remember(mailbox, state.tab) { mutableIntStateOf(500) }
    val filter = state.listFilter
    // The base query is passed through CalmList.inboxQuery together with isInbox. Its result keys
    // the conversation flow, the count flow and the tray header. trayKind is only set while the
    // RECEIPTS tray is shown.
    val query = CalmList.inboxQuery(ConversationQuery(
        mailbox = mailbox,
        tab = if (filteringTabs) state.tab else null,
        unreadOnly = filter == ListFilter.UNREAD,
        flaggedOnly = filter == ListFilter.FLAGGED,
        withAttachmentsOnly = filter == ListFilter.ATTACHMENTS,
        sort = if (newestFirst) SortOrder.NEWEST_FIRST else SortOrder.OLDEST_FIRST,
        threaded = settings.conversations,
        tray = shownTray,
        trayKind = if (shownTray == Tray.RECEIPTS) state.trayKind else null,
    ), isInbox)
    // A new flow is built whenever query or limit changes, and collection starts from null, which
    // is treated below as not yet loaded. Example: scrolling past a full 500-row window raises
    // limit to 1000 and subscribes again with the larger window.
    val stored by remember(query, limit) {
        services.store.conversations(query, limit)
    }.collectAsState(null)
    val search = state.search
    // Search rows come from state.search and replace the stored rows entirely. The store result is
    // only used when no search is set.
    val rows = search?.rows ?: stored.orEmpty()
    // The header count reflects the whole mailbox, not only the loaded window.
    val total by remember(query) { services.store.conversationCount(query) }
        .collectAsState(null)

    // Unread count of the Other tab, shown as a badge on it.
    val otherUnread by remember(state.mailbox) {
        // Keyed on mailbox only, so the badge counts the Other tab whatever tab, filter or sort is
        // active. It starts at 0.
        services.store.unreadCount(state.mailbox, InboxTab.OTHER)
    }.collectAsState(0)

    // Returned (snoozed) mail that is still unread floats at the top of the Inbox
    // (the Focused tab when tabs are on).
    val returned = returnedItems()
    // Indexed by conversation id for the membership test in back and for the row content.
    val backById = remember(returned) { returned.associateBy { it.conversationId } }
    // Example: with tabs on and Other selected, back is empty and returned rows stay in their date
    // groups. On Focused, or with tabs off, an unread returned row moves into back. A read one
    // stays in its group.
    val back = remember(rows, backById, isInbox, state.tab, filteringTabs) {
        if (isInbox && (!filteringTabs || state.tab == InboxTab.FOCUSED)) {
            rows.filter { it.id in backById && it.isUnread }
        } else {
            emptyList()
        }
    }

    // Returned mail that has been read and is not the open conversation is dismissed.
    LaunchedEffect(rows, state.selected, returned) {
        for (item in returned) {
            val row = rows.firstOrNull { it.id == item.conversationId } ?: continue
            if (!row.isUnread && state.selected != item.conversationId) {
                services.pro?.snooze?.dismissReturned(item.conversationId)
            }
        }
    }

    // Rows in back are removed first, then the rest is sorted by date in the session direction and
    // grouped with formats.group. groupBy keeps keys in first-appearance order, so the groups
    // follow the sort. Example: newest-first rows from today, yesterday and then today again give
    // TODAY before YESTERDAY, with both today rows in TODAY.
    val groups = remember(rows, formats, back, newestFirst) {
        // Returned mail is placed above the date groups, not inside them.
        val rest = (rows - back.toSet()).sortedWith(
            if (newestFirst) compareByDescending { it.date } else compareBy { it.date },
        )
        rest
            .groupBy { formats.group(it.date) }
            .toList()
    }

    // The flattened order as rendered, published to the state.
    val flat = remember(groups, back) { back + groups.flatMap { it.second } }
    // SideEffect runs after a composition is applied, so a list from a discarded composition is
    // never published.
    SideEffect { state.visibleRows = flat }

    Column(
        modifier
            .panelShadow(colors.isDark)
            .background(colors.bgCard, OneBShapes.xl)
            .clip(OneBShapes.xl),
    ) {
        // ── List header: title + filter + sort ──
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 12.dp, end = 12.dp),
        ) {
            // Header row: select button, title with a favourite star, filter menu and sort toggle.
            Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
                OneBIconButton(
                    FluentIcons.checkboxUnchecked,
                    stringResource(Res.string.main_list_select),
                    {},
                    size = 32.dp,
                )
                Spacer(Modifier.width(8.dp))
                Row(
                    Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The title switches to the search-results label whenever a search is set,
                    // whatever the mailbox.
                    OneBText(
                        if (state.search != null) {
                            stringResource(Res.string.main_search_results)
                        } else {
                            mailboxTitle(state.mailbox, folders)
                        },
                        Modifier.weight(1f),
                        style = OneBTheme.typography.title3,
                        color = colors.text,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(8.dp))
                    OneBIcon(
                        FluentIcons.star,
                        stringResource(Res.string.main_list_favorite),
                        size = 18.dp,
                        tint = colors.text4,
                    )
                }
                // Changing the filter here re-keys query, and so the stored and count flows.
                FilterButton(state)
                // Toggling the sort re-keys query and groups. newestFirst is remembered without
                // keys, so the chosen direction carries across mailbox and tab switches.
                OneBIconButton(
                    FluentIcons.arrowSort,
                    stringResource(
                        if (newestFirst) Res.string.main_list_sort_newest
                        else Res.string.main_list_sort_oldest,
                    ),
                    { newestFirst = !newestFirst },
                    size = 32.dp,
                )
            }

            // ── Tab strip: Focused / Other · spacer · count + accounts ──
            Row(
                Modifier.fillMaxWidth().height(44.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each tab click also clears the selection along with switching the tab.
                if (filteringTabs) {
                    // The Focused tab.
                    OneBPivotTab(
                        stringResource(Res.string.tab_focused),
                        selected = state.tab == InboxTab.FOCUSED,
                        onClick = { state.tab = InboxTab.FOCUSED; state.selected = null },
                    )
                    // Other carries the unread badge collected above.
                    OneBPivotTab(
                        stringResource(Res.string.tab_other),
                        selected = state.tab == InboxTab.OTHER,
                        onClick = { state.tab = InboxTab.OTHER; state.selected = null },
                        badge = otherUnread,
                    )
                }
                // Trays shown as tabs rather than as folders in the favourites.
                if (trays && !asFolders) Tray.entries.forEach { t ->
                    OneBPivotTab(
                        stringResource(Trays.label(t)),
                        selected = shownTray == t,
                        onClick = { state.tray = t; state.selected = null },
                        icon = Trays.icon(t),
                    )
                }
                Spacer(Modifier.weight(1f))
                // During search the count is the number of result rows. Otherwise it is the larger
                // of the store total and the loaded rows, and a null total counts as 0. Example:
                // total 1200 with 500 loaded shows 1200; total null with 500 loaded shows 500.
                val shown = if (state.search != null) rows.size else maxOf(total ?: 0, rows.size)
                val convCount = pluralStringResource(Res.plurals.main_list_info, shown, shown)
                // Views spanning accounts, outside search, prepend the pluralised account count
                // joined to the conversation count by a middle dot.
                val fullRead = if (showingUnified && state.search == null) {
                    "${pluralStringResource(Res.plurals.main_accounts_count, accounts.size, accounts.size)} · $convCount"
                } else {
                    convCount
                }
                // Keyed on the full read, so a changed text gets another chance to fit.
                var shortForm by remember(fullRead) { mutableStateOf(false) }
                // If the full line overflows on layout, shortForm flips and the next composition
                // shows only the conversation count. It does not flip back until fullRead changes
                // and resets the remembered flag.
                BasicText(
                    text = if (shortForm) convCount else fullRead,
                    style = OneBTheme.typography.caption.copy(color = colors.text3),
                    onTextLayout = { if (it.hasVisualOverflow) shortForm = true },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
        // One-pixel divider between the header and the rows.
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.strokeSubtle))
        // The calm header (screener strip, Updates note, receipt chips) above the Inbox rows.
        if (isInbox) CalmList.TrayHeader(state, shownTray, query, focusedTab = !filteringTabs || state.tab == InboxTab.FOCUSED)

        // stored is not consulted during a search, so search results never wait on the store.
        if (stored == null && state.search == null) {
            Spacer(Modifier.weight(1f)) // first emission hasn't arrived yet — render nothing
        } else if (rows.isEmpty() || state.shot.emptyList) {
            // The empty state gets whether a search is active and whether the Focused tab is
            // showing, which together pick its text.
            EmptyList(search != null, filteringTabs && state.tab == InboxTab.FOCUSED)
        } else {
            // Reset the scroll position whenever the folder, tab or search changes.
            val listState = remember(mailbox, state.tab, search) { LazyListState() }

            // Load the next window when the user scrolls near the end of what's loaded — keyed
            // on the row count so growing the list re-arms the trigger.
            LaunchedEffect(listState, rows.size, limit) {
                // Emits the index of the last visible LazyColumn item. Loading happens only
                // outside search, only when the window is full (rows.size >= limit) and only when
                // that index reaches rows.size - 1. Item indices include headers, so the trigger
                // fires a little before the final row is visible. If the store returns fewer rows
                // than limit, the window stops growing.
                snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
                    .collect { last ->
                        if (state.search == null && rows.size >= limit && last >= rows.size - 1) {
                            // The new limit re-keys both this effect and the stored flow. Example:
                            // 500 rows, limit 500, last index 499 gives limit 1000.
                            limit += 500
                        }
                    }
            }

            // Jump the list to a new head only when the user was sitting at the top.
            val atTop by remember(listState) {
                // derivedStateOf only changes when the at-top condition flips, not on every
                // scrolled pixel.
                derivedStateOf {
                    listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0
                }
            }
            // Read during composition, before the new head is laid out. A list sitting at the top
            // therefore stays pinned when new mail arrives at the head, while a scrolled list
            // keeps its position.
            val wasAtTop = atTop
            val headId = rows.firstOrNull()?.id
            // Relaunches only when the first row's id changes.
            LaunchedEffect(listState, headId) {
                if (wasAtTop) listState.requestScrollToItem(0)
            }

            // Open state of the returned section. It is remembered without keys, is passed to the
            // row content, and is read by the selection scroll.
            val backOpen = remember { mutableStateOf(true) }
            // Keyboard navigation keeps the selection in view. The target is mapped to the
            // LazyColumn index through the returned section and the grouping (one header per
            // section or group, collapsed ones show only their header).
            LaunchedEffect(state.scrollToSelection) {
                // Each change of the value relaunches this effect; zero means no scroll is
                // requested.
                if (state.scrollToSelection == 0) return@LaunchedEffect
                val sel = state.selected ?: return@LaunchedEffect
                var idx = 0
                // The returned section comes first: its header, then its rows while it is open.
                val backPos = if (backOpen.value) back.indexOfFirst { it.id == sel } else -1
                // Example: three back rows, open, with the second one selected: header gives 1,
                // plus backPos 1 gives 2. If the selection is elsewhere, idx is 1 + 3 = 4 before
                // the groups.
                if (back.isNotEmpty()) {
                    idx++ // the returned section's header
                    if (backOpen.value) idx += if (backPos >= 0) backPos else back.size
                }
                // Groups are scanned only when back did not hold the selection. Example: back
                // empty, group A with 5 rows, the third row of group B selected: A header 1, plus
                // 5 rows is 6, B header 7, plus 2 is 9. If no expanded group holds it, idx runs
                // past every group.
                if (backPos < 0) for ((group, items) in groups) {
                    idx++ // the group header
                    if (state.collapsedGroups[group] == true) continue // collapsed: header only
                    val pos = items.indexOfFirst { it.id == sel }
                    if (pos >= 0) {
                        idx += pos
                        break
                    }
                    idx += items.size
                }
                val visible = listState.layoutInfo.visibleItemsInfo
                val first = visible.firstOrNull()?.index ?: 0
                val last = visible.lastOrNull()?.index ?: 0
                // The strict comparison treats the first and last visible items as out of view, so
                // a row on either edge also scrolls. The scroll lands two items above the target,
                // clamped at 0.
                val inView = idx > first && idx < last
                if (!inView) listState.animateScrollToItem((idx - 2).coerceAtLeast(0))
            }

            // The scrollbar shows while the cursor is over the list.
            val hoverSource = rememberSource()
            // Drives the scrollbar's visibility.
            val scrollHovered by hoverSource.collectIsHoveredAsState()

            // Per-account dot colour.
            val accountColorById = remember(accounts, colors) {
                // colors.account is indexed by the ordinal of each account's colour. The map is
                // keyed on colors, so a theme change recomputes it.
                accounts.associate { it.id to colors.account(it.color.ordinal) }
            }
            // The user's own addresses: every account address plus its identities, lowercased.
            val myAddresses = remember(accounts) {
                // Every identity address plus the account address, lowercased into a set, so an
                // address repeated across accounts collapses to one entry.
                accounts.flatMap { account ->
                    account.identities.map { it.email.lowercase() } + account.email.lowercase()
                }.toSet()
            }
            // Only the first account's default identity name is used. It is null when there are no
            // accounts or that account has no default identity.
            val myDisplayName = accounts.firstOrNull()?.defaultIdentity?.name
            // The hover target shared by the whole list.
            val hovered = remember { mutableStateOf<String?>(null) }
            // The rows box takes the remaining height. slideFor applies the tray transition for
            // the shown tray, and the hover source feeds the scrollbar.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .slideFor(shownTray)
                    .hoverable(hoverSource),
            ) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                ) {
                    // The selection scroll above assumes this emits the returned section first,
                    // then each group, each with one header item.
                    messageListContent(
                        back, backOpen, groups, state, showingUnified, accountColorById, sentList,
                        myAddresses, myDisplayName, actions, settings, backById, hovered, folders,
                    )
                }

                // Overlaid on the list's right edge rather than beside it, and shown only while
                // hovered.
                OneBVerticalScrollbar(
                    rememberScrollbarAdapter(listState),
                    visible = scrollHovered,
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                )
            }
        }
    }
}

// Selects a conversation, closes an inline (non-window) composer and marks the
// conversation read right away when no read delay is set.
internal fun select(state: MainState, actions: MailActions, c: Conversation, markReadAfter: Int?) {
    // The selection is set before any composer handling. A composer in its own window stays open,
    // while an inline one is closed before a draft conversation opens its latest message in
    // EDIT_DRAFT mode. Only a markReadAfter of exactly 0 marks the conversation read here; null or
    // any other value leaves it unread in this call.
    state.selected = c.id
    if (state.compose != null && state.compose?.inWindow != true) {
        state.closeCompose()
    }
    // A conversation whose newest message is a draft opens that draft in compose, to finish it.
    if (c.latest.flags.draft) state.openCompose(ComposeRequest(ComposeMode.EDIT_DRAFT, c.id, message = c.latest.id))
    if (c.isUnread && markReadAfter == 0) {
        actions.setSeen(c, true)
    }
}

/**
 * Lists every ListFilter entry with a check on the current one, and a pick writes
 * state.listFilter. The button shows as on whenever the filter is anything but ALL. The open flag
 * is local to this button.
 */
@Composable
private fun FilterButton(state: MainState) {
    val open = remember { mutableStateOf(false) }
    Box {
        OneBIconButton(
            icon = FluentIcons.filter,
            contentDescription = stringResource(Res.string.main_list_filter),
            onClick = { open.value = true },
            size = 32.dp,
            on = state.listFilter != ListFilter.ALL,
        )
        // Dismissing the menu resets the local open flag.
        OneBMenu(expanded = open.value, onDismiss = { open.value = false }, minWidth = 200.dp) {
            ListFilter.entries.forEach { f ->
                OneBMenuItem(
                    text = stringResource(
                        when (f) {
                            ListFilter.ALL -> Res.string.main_list_filterAll
                            ListFilter.UNREAD -> Res.string.main_list_filterUnread
                            ListFilter.FLAGGED -> Res.string.main_filter_flagged
                            ListFilter.ATTACHMENTS -> Res.string.main_filter_attachments
                        },
                    ),
                    checked = state.listFilter == f,
                    onClick = { state.listFilter = f },
                )
            }
        }
    }
}

/**
 * A full-width clickable row at the theme density's group height, with a chevron and a single-line
 * label. The expanded flag and its toggling are owned by the caller through onToggle. The card
 * background is drawn at 0.94 alpha.
 */
@Composable
internal fun GroupHeader(
    label: String,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val colors = OneBTheme.colors
    val toggleInteraction = rememberSource()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(OneBTheme.density.groupHeight)
            .background(colors.bgCard.copy(alpha = 0.94f))
            .fluentClickable(toggleInteraction, onClick = onToggle)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBChevron(expanded = expanded)
        Spacer(Modifier.width(8.dp))
        OneBText(label, style = OneBTheme.typography.bodyStrong, color = colors.text, maxLines = 1)
    }
}

/**
 * The empty state of the message list: a search badge when a search found nothing, otherwise the
 * inbox-zero art and title, followed by an explanatory line of body text.
 */
@Composable
private fun EmptyList(search: Boolean, focused: Boolean) {
    // The text below is chosen from the two flags: search first, then focused, then the plain
    // body.
    val colors = OneBTheme.colors
    // A one-shot entrance fade, driven by one Animatable in a LaunchedEffect.
    val shown = remember { Animatable(0f) }
    val slow = OneBTheme.motion.slow
    // LaunchedEffect(Unit) runs once each time EmptyList enters composition. Since MessageList
    // swaps it out when rows appear, the fade replays whenever the list becomes empty again.
    LaunchedEffect(Unit) { shown.animateTo(1f, tween(slow, easing = OneBMotion.Decelerate)) }
    // Centre the state in the list pane.
    Column(
        Modifier.fillMaxSize().padding(32.dp).graphicsLayer { alpha = shown.value },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A search with no results shows only a tinted circular search badge, without the art or
        // title.
        if (search) {
            Box(
                Modifier
                    .size(72.dp)
                    .background(colors.accentTint, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                OneBIcon(
                    FluentIcons.search,
                    null,
                    size = 32.dp,
                    tint = colors.accentText,
                )
            }
            Spacer(Modifier.height(18.dp))
        } else {
            // Non-search empty states show the inbox-zero art and title, whether or not the
            // Focused tab is showing.
            InboxZeroArt()
            Spacer(Modifier.height(18.dp))
            OneBText(
                stringResource(Res.string.main_empty_title),
                style = OneBTheme.typography.subtitle,
                color = colors.text,
            )
            Spacer(Modifier.height(4.dp))
        }
        // Capped at 300 dp and centred, so long text wraps into a narrow block under the art.
        OneBText(
            stringResource(
                if (search) Res.string.main_empty_search
                else if (focused) Res.string.v1_empty_focused else Res.string.main_empty_body
            ),
            Modifier.widthIn(max = 300.dp),
            style = OneBTheme.typography.body.copy(textAlign = TextAlign.Center),
            color = colors.text3,
        )
    }
}
