/*
 * Lays out the mail screen in two arrangements: a focus layout with the message list panel, a 10
 * dp gap and a reading-pane card in one row, and a table layout with a sortable conversation table
 * above a draggable splitter and the reading pane. In the table path, TablePanes holds the live
 * drag value and derives the split fraction. tablePanesContent turns that fraction into a clamped
 * list height. TableList builds a ConversationQuery, collects stored or searched conversations,
 * sorts them with sortTable and renders HeaderCell and TableRow items. MainState is shared
 * throughout: rows read selected and scrollToSelection, and write selected, contextMenu and
 * visibleRows.
 */
package com.zaldera.mail.ui.theme

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBDimens
import com.zaldera.mail.ui.common.DateFormats
import com.zaldera.mail.ui.main.ContextMenuRequest
import com.zaldera.mail.ui.main.MessageList
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.designsystem.LocalOneBDensity
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.panelShadow
import com.zaldera.mail.ui.main.LocalReadingPaneSlot
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf6_table_narrow
import org.jetbrains.compose.resources.stringResource
import java.util.Comparator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.designsystem.OneBSplitter
import com.zaldera.mail.ui.main.ReadingPaneSlot
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import com.zaldera.mail.designsystem.onSecondaryClick
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.SideEffect
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.SortOrder
import com.zaldera.mail.designsystem.OneBVerticalScrollbar
import com.zaldera.mail.ui.LocalDateFormats
import com.zaldera.mail.ui.main.ListFilter
import com.zaldera.mail.ui.main.mailboxTitle
import com.zaldera.mail.ui.main.select
import com.zaldera.mail.ui.resources.main_search_results
import com.zaldera.mail.ui.resources.pf6_col_account
import com.zaldera.mail.ui.resources.pf6_col_attachment
import com.zaldera.mail.ui.resources.pf6_col_flag
import com.zaldera.mail.ui.resources.pf6_col_from
import com.zaldera.mail.ui.resources.pf6_col_received
import com.zaldera.mail.ui.resources.pf6_col_subject

// Focus variant: the mail-list panel, a fixed gap, and the reading-pane panel side by side.

/** Mail list row height in the focus panes. */
private val FocusDensityRow = 58.dp

/**
 * A RowScope extension, so the reading pane's weight(1f) gets whatever width is left after the
 * list panel and the 10 dp spacer.
 */
@Composable
fun RowScope.FocusPanes(
    state: MainState,
    actions: MailActions,
    folders: List<Folder>,
) {
    // Both locals are read outside the CompositionLocalProvider below, so the reading pane keeps
    // the theme's own density and not the focus override.
    val readingPaneSlot = LocalReadingPaneSlot.current
    val colors = OneBTheme.colors
    // The list panel gets its own density (taller rows) and has list preview turned off.
    CompositionLocalProvider(
        LocalOneBDensity provides OneBTheme.density.copy(
            rowHeight = FocusDensityRow,
            listLines = 2,
        ),
        LocalListPreview provides false,
    ) {
        // The list panel's width comes from the saved messageListWidth, falling back to
        // OneBDimens.listMin; the panel itself does not take a weight.
        focusPanesContent(state, actions, folders)
    }
    // The spacer and the reading pane sit outside the provider block, so they see the outer
    // density and the default LocalListPreview of true.
    Spacer(Modifier.width(10.dp))
    // Reading pane panel: takes the remaining width; its content is centered and capped at 880 dp.
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .panelShadow(colors.isDark)
            .background(colors.bgCard, OneBShapes.xl)
            .clip(OneBShapes.xl),
    ) {
        // In the modifier chain, the background is drawn with the xl shape and the clip then keeps
        // the pane's content inside the same rounded corners.
        readingPaneSlot.Content(
            host = state,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 880.dp)
                .fillMaxWidth()
                .fillMaxHeight(),
        )
    }
}

// Mail-list grid columns.
private val colAttach = 22.dp
/**
 * The fixed column widths are shared by the header row and every TableRow so the cells line up;
 * sender and subject instead share the remaining width by weights 1.1 and 2.6.
 */
private val colAccount = 150.dp
private val colReceived = 110.dp
private val colFlag = 26.dp

/** The minimum width at which the full message table is shown. */
val TABLE_MIN_WIDTH = 1100.dp

/** Whether the message list shows list preview behaviour; `true` unless provided otherwise. */
val LocalListPreview = compositionLocalOf { true }

/**
 * Table layout. The split fraction comes from an in-progress drag, else the saved
 * message list height, else 0.4.
 */
@Composable
fun TablePanes(
    state: MainState, actions: MailActions, folders: List<Folder>, modifier: Modifier,
) {
    // The settings are collected as state, so a saved messageListHeight recomposes the split once
    // it is stored.
    val services = LocalServices.current
    val settings by services.settings.values.collectAsState()
    val pane = LocalReadingPaneSlot.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The live drag value is owned here and passed down; the drag callbacks write it and this
    // composable reads it back as the fraction. For example, with no drag and no saved height, the
    // fraction is 0.4.
    val dragHeight = remember { mutableStateOf<Float?>(null) }
    val fraction = dragHeight.value ?: settings.messageListHeight ?: 0.4f

    // BoxWithConstraints supplies maxHeight, which the content needs to convert the fraction into
    // a height and drag pixels into a fraction.
    BoxWithConstraints(modifier) {
        tablePanesContent(fraction, state, actions, folders, density, scope, services, pane, dragHeight)
    }
}

/**
 * One-time, per session, notice that the window is too narrow for the table, shown
 * as a toast.
 */
@Composable
fun TableTooNarrowNotice(state: MainState) {
    // The string is resolved during composition because the LaunchedEffect body cannot call
    // composable functions.
    val message = stringResource(Res.string.pf6_table_narrow)
    // The Unit key runs the effect once each time this notice enters the composition; the session
    // flag then limits the toast to a single showing.
    LaunchedEffect(Unit) {
        // The flag lives in ThemeSession, not in remembered state, so leaving and re-entering the
        // table does not toast again.
        if (!ThemeSession.tableNarrowShown) {
            ThemeSession.tableNarrowShown = true
            state.showToast(message)
        }
    }
}

/**
 * Sort the table rows by the chosen column; sender and subject come from the newest
 * message. The date is always a tie-break so equal values stay newest-first.
 */
fun sortTable(
    rows: List<Conversation>, sort: TableSort, descending: Boolean,
    accountName: (Conversation) -> String,
): List<Conversation> {
    // Each branch picks a primary key, and thenByDescending adds the date as a secondary key for
    // rows whose primary values compare equal; the FROM, SUBJECT and ACCOUNT branches compare
    // case-insensitively, so "ann" and "Ann" tie.
    val compare: Comparator<Conversation> =
        when (sort) {
            TableSort.RECEIVED -> compareBy<Conversation> { it.date }
            TableSort.FROM -> compareBy<Conversation, String>(String.CASE_INSENSITIVE_ORDER) { it.latest.from.display }
            // Uses the same blank-subject fallback as TableRow, so the sort order matches the text
            // shown in the row.
            TableSort.SUBJECT -> compareBy<Conversation, String>(String.CASE_INSENSITIVE_ORDER) { it.latest.subject.ifBlank { it.subject } }
            // The account name comes from the caller's lambda, so sortTable itself needs no
            // account map; an unknown account sorts as the lambda's value.
            TableSort.ACCOUNT -> compareBy<Conversation, String>(String.CASE_INSENSITIVE_ORDER) { accountName(it) }
        }.thenByDescending { it.date }
    // sortedWith returns a new list and is stable, so rows that still compare equal keep their
    // input order.
    return rows.sortedWith(if (descending) compare.reversed() else compare)
}

// A clickable header cell with a label and, when active, a sort-direction chevron.
@Composable
private fun HeaderCell(
    label: String,
    active: Boolean,
    descending: Boolean,
    modifier: Modifier,
    end: Boolean = false,
    onClick: () -> Unit,
) {
    val c = OneBTheme.colors
    val src = rememberSource()
    // i.hover is used as a blend fraction, fading the cell from transparent to bgHover as the
    // pointer hovers.
    val i = rememberInteraction(src)
    Row(
        modifier = modifier
            .height(26.dp)
            .background(lerp(Color.Transparent, c.bgHover, i.hover), OneBShapes.m)
            .fluentClickable(src, onClick = onClick)
            .padding(horizontal = 2.dp),
        horizontalArrangement = if (end) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBText(
            label,
            style = OneBTheme.typography.caption.copy(fontWeight = OneBTheme.typography.strong),
            color = if (active) c.text2 else c.text3,
            maxLines = 1,
        )
        // Only the active column shows a chevron; it points down when the order is descending.
        if (active) {
            Spacer(Modifier.width(4.dp))
            OneBIcon(
                if (descending) FluentIcons.chevronDown else FluentIcons.chevronUp,
                null,
                size = 10.dp,
                tint = c.text3,
            )
        }
    }
}

/**
 * The table layout's dual-pane content: the conversation list on top and the host's
 * reading pane underneath, separated by a draggable [OneBSplitter].
 */
@Composable
private fun BoxWithConstraintsScope.tablePanesContent(
    fraction: Float,
    state: MainState,
    actions: MailActions,
    folders: List<Folder>,
    density: Density,
    scope: CoroutineScope,
    services: MailServices,
    readingPane: ReadingPaneSlot,
    dragHeight: MutableState<Float?>,
) {
    Column(Modifier.fillMaxSize()) {
        // The table list on top takes `fraction` of the height, at least 120.dp and
        // leaving 208.dp for the reading pane where there is room; the reading pane
        // takes the remaining weight.
        val total = this@tablePanesContent.maxHeight
        // Worked example: with a total of 800 dp and a fraction of 0.4, the list gets 320 dp
        // within the range 120 to 592. A fraction of 0.9 gives 720, which is clamped to 592. With
        // a total of 300 dp the upper bound falls to 120, so the list is pinned at 120 dp.
        val listH = (total * fraction).coerceIn(120.dp, (total - 208.dp).coerceAtLeast(120.dp))
        TableList(
            state = state,
            actions = actions,
            folders = folders,
            modifier = Modifier
                .fillMaxWidth()
                .height(listH),
        )
        // Splitter: drag the handle to resize the list/reading split.
        val onDrag = remember(listH, density, total) {
            { dyPx: Float -> onSplitterDrag(listH, density, total, dragHeight, dyPx) }
        }
        // This lambda is keyed only on scope and services because it reads dragHeight when the
        // drag ends, not when the lambda is created.
        val onDragEnd = remember(scope, services) {
            { onSplitterDragEnd(scope, dragHeight, services) }
        }
        OneBSplitter(vertical = false, onDrag = onDrag, onDragEnd = onDragEnd)
        // With weight(1f), the reading pane takes whatever height the list and the splitter leave.
        readingPane.Content(
            host = state,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        )
    }
}

/** Follows the splitter: the list's new height as a fraction of the whole, held until the drag ends. */
private fun onSplitterDrag(listH: Dp, density: Density, total: Dp, dragHeight: MutableState<Float?>, dyPx: Float) {
    // Dividing Dp by Dp gives a plain Float. For example, a list of 320 dp, a delta of 40 px at
    // density 2 (20 dp) and a total of 800 dp give 0.425. No clamping happens here; the coerceIn
    // in tablePanesContent bounds the result.
    dragHeight.value = (listH + with(density) { dyPx.toDp() }) / total
}

/** Saves the dragged split, then drops the live value. */
private fun onSplitterDragEnd(scope: CoroutineScope, dragHeight: MutableState<Float?>, services: MailServices) {
    // The coroutine runs on the composition's scope. dragHeight.value is read as the launch is set
    // up and is handed over together with the state itself.
    scope.launch { updateDragHeight(services, dragHeight.value, dragHeight) }
}

/** The focus layout's list panel: the message list at the saved list width. */
@Composable
private fun focusPanesContent(state: MainState, actions: MailActions, folders: List<Folder>) {
    val settings by LocalServices.current.settings.values.collectAsState()
    // The saved width is stored as a number and converted to dp here.
    MessageList(state, actions, folders, Modifier.width(settings.messageListWidth?.dp ?: OneBDimens.listMin).fillMaxHeight())
}

/** The table's rows: one [TableRow] per conversation, keyed by its id. */
private fun LazyListScope.tableContent(
    rows: List<Conversation>,
    accountById: Map<AccountId, Account>,
    state: MainState,
    colors: OneBColors,
    unified: Boolean,
    sentView: Boolean,
    formats: DateFormats,
    settings: State<AppSettings>,
    actions: MailActions,
) {
    // Keying items by conversation id keeps each row's remembered interaction source with its
    // conversation when the list is re-sorted.
    items(rows, key = { it.id }) { c ->
        val account = accountById[c.accountId]
        TableRow(
            c, state.selected == c.id, account?.displayName.orEmpty(),
            account?.let { colors.account(it.color.ordinal) } ?: colors.text4,
            unified, sentView, formats.short(c.date),
            // Selected as in the list: an inline compose closes, a draft opens in compose, read at once with no delay.
            onClick = { select(state, actions, c, settings.value.markReadAfterSeconds) },
            onContextMenu = { pos ->
                state.selected = c.id
                state.contextMenu = ContextMenuRequest(c, IntOffset(pos.x.toInt(), pos.y.toInt()))
            },
        )
    }
}

/** One conversation row. Unread rows are bold; showStrip adds the account stripe. */
@Composable
private fun TableRow(
    c: Conversation,
    selected: Boolean,
    accountName: String,
    accountColor: Color,
    showStrip: Boolean,
    sentView: Boolean,
    received: String,
    onClick: () -> Unit,
    onContextMenu: (Offset) -> Unit,
) {
    val colors = OneBTheme.colors
    val typo = OneBTheme.typography
    val src = rememberSource()
    val s = rememberInteraction(src)

    // Hover / select background; the hover deepens it.
    val bg = when {
        selected -> lerp(colors.bgSelected, colors.bgSelectedHover, s.hover)
        else -> lerp(Color.Transparent, colors.bgHover, s.hover)
    }
    val unread = c.isUnread
    val body = typo.body
    val strong = body.copy(fontWeight = typo.strong)
    // In a sent view, the sender column lists the latest message's recipients joined by "; ".
    val sender = if (sentView)
        c.latest.to.joinToString("; ") { it.display }
    else
        c.latest.from.display

    // The first 4 dp padding insets the rounded highlight from the row edges. The right-click
    // handler comes before fluentClickable, and the inner padding spaces the cells from the
    // highlight.
    Row(
        Modifier.fillMaxWidth()
            .height(32.dp)
            .padding(horizontal = 4.dp)
            .background(bg, OneBShapes.m)
            .onSecondaryClick(onContextMenu)
            .fluentClickable(src, onClick = onClick)
            .padding(start = 4.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Account accent stripe.
        Box(Modifier.width(6.dp), contentAlignment = Alignment.Center) {
            if (showStrip) Box(Modifier.width(3.dp).height(16.dp).background(accountColor, OneBShapes.s))
        }
        // Attachment — own column so it never overlaps the sender.
        Box(Modifier.width(colAttach), contentAlignment = Alignment.CenterStart) {
            if (c.hasAttachments) OneBIcon(FluentIcons.attach, null, size = 14.dp, tint = colors.text3)
        }
        // Sender — the responsive column.
        OneBText(sender, Modifier.weight(1.1f), if (unread) strong else body, colors.text, maxLines = 1)
        // Subject — latest message's subject, or the conversation's when blank.
        val subj = c.latest.subject.ifBlank { c.subject }
        OneBText(subj, Modifier.weight(2.6f), if (unread) strong else body, if (unread) colors.accentText else colors.text2, maxLines = 1)
        // Account cell: colored dot + name.
        Row(Modifier.width(colAccount), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(7.dp).background(accountColor, CircleShape))
            Spacer(Modifier.width(6.dp))
            OneBText(accountName, style = typo.caption, color = colors.text3, maxLines = 1)
        }
        // Received — right-aligned within its fixed column.
        Box(Modifier.width(colReceived), contentAlignment = Alignment.CenterEnd) {
            // The date turns semi-bold for unread rows, alongside the bold sender and subject.
            OneBText(
                received,
                style = typo.caption.copy(fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal),
                color = colors.text3, maxLines = 1,
            )
        }
        // Flag — its own column.
        Box(Modifier.width(colFlag), contentAlignment = Alignment.Center) {
            if (c.flagged) OneBIcon(FluentIcons.flagFilled, null, size = 14.dp, tint = colors.flag)
        }
    }
}

/**
 * Reads settings, accounts and mailbox state, loads up to 2000 conversations or the current search
 * results, and sorts them locally. It publishes the sorted rows to MainState, then draws a title,
 * a sortable header row, a divider and a scrolling row list with a hover-only scrollbar.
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
    // The sort column and direction are remembered locally, so they reset to Received descending
    // when the table leaves the composition.
    var sort by remember { mutableStateOf(TableSort.RECEIVED) }
    var descending by remember { mutableStateOf(true) }
    // The store is always asked for newest-first results; any other column order is applied
    // afterwards in memory by sortTable.
    val query = ConversationQuery(
        mailbox,
        null,
        filter == ListFilter.UNREAD,
        filter == ListFilter.FLAGGED,
        filter == ListFilter.ATTACHMENTS,
        SortOrder.NEWEST_FIRST,
        settingsState.value.conversations,
    )
    // The flow is requested again only when the query key compares unequal. collectAsState(null)
    // leaves stored.value null until the first emission, and orEmpty below turns that into an
    // empty table.
    val stored = remember(query) { services.store.conversations(query, limit = 2000) }
        .collectAsState(null)
    val allAccounts = accountsState.value
    // The id map is rebuilt only when the account list changes.
    val accountById = remember(allAccounts) { accountsState.value.associateBy { it.id } }
    val searched = state.search?.rows
    // Whenever a search is active, its rows replace the stored conversations entirely.
    val raw = searched ?: stored.value.orEmpty()
    // Sorting is redone only when the rows, the sort column, the direction or the account map
    // change.
    val rows = remember(raw, sort, descending, accountById) {
        sortTable(raw, sort, descending) { accountById[it.accountId]?.displayName.orEmpty() }
    }
    // SideEffect runs after each successful composition, so visibleRows always holds the same
    // order the table renders.
    SideEffect { state.visibleRows = rows }
    // Account stripes are shown in any view that is not a single folder, and in search results.
    val unified = mailbox !is MailboxSelector.InFolder || state.search != null
    // The sent view applies to a single folder whose role is SENT, or to the unified SENT mailbox.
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

        // Clicking the active column flips its direction; clicking a new column selects it,
        // starting descending.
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
            // This spacer matches the row's 6 dp stripe box.
            Spacer(Modifier.width(6.dp))
            Box(Modifier.width(colAttach)) {
                OneBIcon(FluentIcons.attach, stringResource(Res.string.pf6_col_attachment), size = 12.dp, tint = c.text3)
            }
            HeaderCell(stringResource(Res.string.pf6_col_from), sort == TableSort.FROM, descending, Modifier.weight(1.1f)) { onSort(TableSort.FROM) }
            HeaderCell(stringResource(Res.string.pf6_col_subject), sort == TableSort.SUBJECT, descending, Modifier.weight(2.6f)) { onSort(TableSort.SUBJECT) }
            HeaderCell(stringResource(Res.string.pf6_col_account), sort == TableSort.ACCOUNT, descending, Modifier.width(colAccount)) { onSort(TableSort.ACCOUNT) }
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
            // A value of 0 means no scroll has been requested.
            if (state.scrollToSelection == 0) return@LaunchedEffect
            val idx = rows.indexOfFirst { it.id == state.selected }
            if (idx < 0) return@LaunchedEffect
            val visible = list.layoutInfo.visibleItemsInfo
            val first = visible.firstOrNull()?.index ?: 0
            val last = visible.lastOrNull()?.index ?: 0
            // Worked example: with rows 10 to 20 visible, an index of 15 leaves the list alone,
            // while an index of 10 or 20 scrolls to item 8, or 18, keeping two rows of context
            // above. When nothing is visible, first and last are both 0, so any found row scrolls.
            if (idx <= first || idx >= last) list.animateScrollToItem((idx - 2).coerceAtLeast(0))
        }
        // The hover source on this box drives the scrollbar, which is shown only while the pointer
        // is over the list area.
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
