/*
 * Renders a conversation list as a sortable column table inside a floating card, with a title bar,
 * a clickable header row, and a lazily scrolled body whose scrollbar shows on hover. TableList
 * takes conversations from the store for the current mailbox and filter, or takes the search
 * results when a search is active. It sorts them in memory by a locally remembered column and
 * direction, then writes the sorted list back to MainState.visibleRows. Each HeaderCell passes its
 * clicks to TableList's onSort, and the new sort state triggers a re-sort through sortTable.
 */
package com.zaldera.mail.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.SortOrder
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBVerticalScrollbar
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.panelShadow
import com.zaldera.mail.designsystem.rememberHovered
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.LocalDateFormats
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.main.ListFilter
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.mailboxTitle
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_search_results
import com.zaldera.mail.ui.resources.pf6_col_account
import com.zaldera.mail.ui.resources.pf6_col_attachment
import com.zaldera.mail.ui.resources.pf6_col_flag
import com.zaldera.mail.ui.resources.pf6_col_from
import com.zaldera.mail.ui.resources.pf6_col_received
import com.zaldera.mail.ui.resources.pf6_col_subject
import org.jetbrains.compose.resources.stringResource

// Fixed widths of the table's non-weighted columns.
private val colAttach = 26.dp
private val colAccount = 110.dp
private val colReceived = 80.dp
private val colFlag = 26.dp

/**
 * Sort column and direction are held in remembered state local to this composable, so MainState
 * never sees them and they reset when the table leaves composition.
 */
@Composable
private fun TableList(
    state: MainState,
    actions: MailActions,
    folders: List<Folder>,
    modifier: Modifier = Modifier,
) {
    val services = LocalServices.current
    val formats = LocalDateFormats.current
    val c = OneBTheme.colors
    val settingsState = services.settings.values.collectAsState()
    val accountsState = services.accounts.accounts.collectAsState()
    val mailbox = state.mailbox
    val filter = state.listFilter
    // The initial state of RECEIVED descending puts the newest conversations at the top.
    var sort by remember { mutableStateOf(TableSort.RECEIVED) }
    var descending by remember { mutableStateOf(true) }
    // The store is always asked for NEWEST_FIRST, and the user's column sort is applied afterwards
    // in memory by sortTable, so changing the sort never re-runs this query.
    val query = ConversationQuery(
        mailbox,
        null,
        filter == ListFilter.UNREAD,
        filter == ListFilter.FLAGGED,
        filter == ListFilter.ATTACHMENTS,
        SortOrder.NEWEST_FIRST,
        settingsState.value.conversations,
    )
    // The remember call is keyed on query, so a query that does not compare equal to the previous
    // one starts a new collection with a page size of 2000. The state is null until the first
    // emission.
    val stored = remember(query) { services.store.conversations(query, pageSize = 2000) }
        .collectAsState(null)
    val allAccounts = accountsState.value
    // The map is rebuilt only when the account list changes. It supplies the ACCOUNT sort key and
    // is also passed to row rendering.
    val accountById = remember(allAccounts) { accountsState.value.associateBy { it.id } }
    val searched = state.search?.rows
    // Active search results replace the store's rows entirely, and before the store first emits,
    // the table is empty.
    val raw = searched ?: stored.value.orEmpty()
    // The list is re-sorted only when the input rows, sort key, direction or account map change.
    val rows = remember(raw, sort, descending, accountById) {
        raw.sortTable(sort, descending) { it.accountLabel(accountById) }
    }
    // This runs after every successful composition, so visibleRows holds exactly what this table
    // last displayed, in display order.
    SideEffect { state.visibleRows = rows }
    // Any search counts as unified, even one started from inside a folder.
    val unified = mailbox !is MailboxSelector.InFolder || state.search != null
    // A folder counts as Sent only if its id is found in folders with role SENT. An unknown folder
    // id gives null, so the result is false unless the mailbox is the unified Sent view.
    val isSent = (mailbox as? MailboxSelector.InFolder)?.folderId?.let { fid ->
        folders.firstOrNull { it.id == fid }?.role
    } == FolderRole.SENT || mailbox == MailboxSelector.Unified(FolderRole.SENT)

    // Floating card: panel shadow, card background and rounded clip.
    Column(modifier = modifier.panelShadow(c.isDark).background(c.bgCard, OneBShapes.xl).clip(OneBShapes.xl)) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(start = 16.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OneBText(
                state.search?.let { stringResource(Res.string.main_search_results) } ?: mailboxTitle(mailbox, folders),
                Modifier.weight(1f),
                OneBTheme.typography.title3,
                c.text,
                maxLines = 1,
            )
        }

        // For example, from RECEIVED descending, clicking Received gives RECEIVED ascending, and
        // clicking From next gives FROM descending.
        fun onSort(s: TableSort) {
            if (sort == s) descending = !descending else { sort = s; descending = true }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .height(30.dp)
                .padding(start = 8.dp, end = 12.dp)
                .background(Color.Transparent),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Spacer(Modifier.width(6.dp))
            Box(Modifier.width(colAttach)) {
                OneBIcon(FluentIcons.attach, stringResource(Res.string.pf6_col_attachment), size = 12.dp, tint = c.text3)
            }
            // From and Subject split the leftover width in the ratio 1.1 to 2.6. The attachment,
            // account, received and flag columns keep the fixed widths declared above.
            HeaderCell(stringResource(Res.string.pf6_col_from), sort == TableSort.FROM, descending, Modifier.weight(1.1f)) { onSort(TableSort.FROM) }
            HeaderCell(stringResource(Res.string.pf6_col_subject), sort == TableSort.SUBJECT, descending, Modifier.weight(2.6f)) { onSort(TableSort.SUBJECT) }
            HeaderCell(stringResource(Res.string.pf6_col_account), sort == TableSort.ACCOUNT, descending, Modifier.width(colAccount)) { onSort(TableSort.ACCOUNT) }
            // end = true right-aligns this label and chevron so they line up with the date values
            // below.
            HeaderCell(stringResource(Res.string.pf6_col_received), sort == TableSort.RECEIVED, descending, Modifier.width(colReceived), end = true) { onSort(TableSort.RECEIVED) }
            Box(Modifier.width(colFlag), contentAlignment = Alignment.Center) {
                OneBIcon(FluentIcons.flag, stringResource(Res.string.pf6_col_flag), size = 12.dp, tint = c.text3)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.strokeSubtle))
        val list = rememberLazyListState()
        val tableHover = rememberSource()
        val tableHovered by tableHover.collectIsHoveredAsState()
        // Scrolls the selected row into view when a scroll is requested; a no-op when it is already
        // strictly inside the visible range.
        LaunchedEffect(state.scrollToSelection) {
            // A value of zero means no scroll has been requested.
            if (state.scrollToSelection == 0) return@LaunchedEffect
            // rows is the list captured when this effect launched, because the effect restarts
            // only when scrollToSelection changes. If the selection is not in that list, nothing
            // happens.
            val idx = rows.indexOfFirst { it.id == state.selected }
            if (idx < 0) return@LaunchedEffect
            val visible = list.layoutInfo.visibleItemsInfo
            val first = visible.firstOrNull()?.index ?: 0
            val last = visible.lastOrNull()?.index ?: 0
            // For example, with items 3 to 12 visible, an index of 12 equals last, so the list
            // scrolls to item 10 and keeps two rows of context above it. An index of 1 clamps to
            // item 0. When nothing is laid out, first and last are both 0, so any index scrolls.
            // Edge rows that are partly visible count as outside.
            if (idx <= first || idx >= last) list.animateScrollToItem((idx - 2).coerceAtLeast(0))
        }
        // Hovering anywhere over the body box, not only over the rows, makes the scrollbar
        // visible.
        Box(Modifier.weight(1f).fillMaxWidth().hoverable(tableHover)) {
            LazyColumn(
                state = list,
                modifier = Modifier.fillMaxSize().padding(top = 2.dp),
            ) {
                tableContent(rows, accountById, state, c, unified, isSent, formats, settingsState, actions)
            }
            OneBVerticalScrollbar(
                adapter = rememberScrollbarAdapter(list),
                visible = tableHovered,
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            )
        }
    }
}

/**
 * A column-table header cell: `label` plus `sort_asc`/`sort_desc` glyph when it is the active sort
 * key. End-aligned cells keep their label and chevron flush to the row's inner edge.
 */
@Composable
private fun HeaderCell(
    label: String,
    active: Boolean,
    descending: Boolean,
    modifier: Modifier = Modifier,
    end: Boolean = false,
    onClick: () -> Unit,
) {
    val c = OneBTheme.colors
    val hovered = rememberHovered()
    Row(
        modifier = modifier.fillMaxHeight().hoverable(hovered).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = if (end) Arrangement.End else Arrangement.Start,
    ) {
        // The label uses the strong text colour when its column is active or the pointer is over
        // it, and the muted colour otherwise.
        OneBText(
            label,
            OneBTheme.typography.caption,
            if (active || hovered.hovered.value) c.text else c.text3,
            weight = FontWeight.SemiBold,
            maxLines = 1,
        )
        // Only the active column shows a chevron. Descending shows sort_desc, and the chevron
        // reuses the label as its description.
        if (active) {
            Spacer(Modifier.width(4.dp))
            OneBIcon(
                if (descending == true) FluentIcons.sort_desc else FluentIcons.sort_asc,
                contentDescription = label,
                size = 10.dp,
                tint = c.text,
            )
        }
    }
}

/**
 * This orders conversations for the table. The text keys are compared after lowercase(), so the
 * From, Subject and Account sorts ignore case.
 */
private fun List<Conversation>.sortTable(
    sort: TableSort,
    descending: Boolean,
    account: (Conversation) -> String,
): List<Conversation> {
    val base = when (sort) {
        // The sender key is the first participant's name, then that participant's address, then an
        // empty string when there are no participants. Empty keys come first in ascending order.
        TableSort.FROM -> sortedBy { (it.participants.firstOrNull()?.name ?: it.participants.firstOrNull()?.address.orEmpty()).lowercase() }
        TableSort.SUBJECT -> sortedBy { it.subject.lowercase() }
        TableSort.ACCOUNT -> sortedBy { account(it).lowercase() }
        // RECEIVED returns early with a stable sort in either direction, so conversations with
        // equal latest values keep their incoming order.
        TableSort.RECEIVED -> return if (descending) sortedByDescending { it.latest } else sortedBy { it.latest }
    }
    // The other keys are sorted ascending and then reversed through asReversed. That also reverses
    // the incoming order among equal keys, unlike the RECEIVED branch.
    return if (descending) base.asReversed() else base
}
