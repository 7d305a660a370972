/*
 * Renders the Pro views for scheduled sends and snoozed conversations, plus the snooze menu, the
 * custom snooze chooser and the in-app schedule notices. Scheduled and snoozed items come from the
 * optional pro services as state flows. scheduledRow and snoozedRow turn each item into a
 * SpecialRow, and SpecialList groups those rows by due time into collapsible sections. Snoozing
 * goes through MainState: a menu pick or a chooser confirmation stores a pendingSnooze, and
 * SnoozeHost applies it once and clears it. ScheduleNoticeBars shows one message bar per schedule
 * notice, and each bar can be dismissed.
 */
package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.zaldera.mail.core.api.ReturnedItem
import com.zaldera.mail.core.api.ScheduleNotice
import com.zaldera.mail.core.api.ScheduledItem
import com.zaldera.mail.core.api.SnoozedItem
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.ui.LocalServices
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBVerticalScrollbar
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.panelShadow
import com.zaldera.mail.ui.common.ProIcons
import com.zaldera.mail.ui.common.ProTime
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_list_select
import com.zaldera.mail.ui.resources.pf1_group_later
import com.zaldera.mail.ui.resources.pf1_group_next_week
import com.zaldera.mail.ui.resources.pf1_sched_sub
import com.zaldera.mail.ui.resources.pf1_sched_waiting
import com.zaldera.mail.ui.resources.pf1_scheduled
import com.zaldera.mail.ui.resources.pf1_snz_count
import com.zaldera.mail.ui.resources.pf1_snz_sub
import com.zaldera.mail.ui.resources.pf1_snoozed
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import androidx.compose.foundation.layout.Arrangement
import com.zaldera.mail.designsystem.OneBChevron
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberSource
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.designsystem.OneBCheckbox
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.designsystem.OneBMenuSeparator
import com.zaldera.mail.ui.compose.TwoLineItem
import com.zaldera.mail.ui.resources.pf1_snz_choose
import com.zaldera.mail.ui.resources.pf1_snz_early
import com.zaldera.mail.ui.resources.pf1_snz_h
import com.zaldera.mail.ui.resources.pf1_snz_note
import com.zaldera.mail.ui.resources.pf1_snz_today
import com.zaldera.mail.ui.resources.pf1_snz_tomorrow
import com.zaldera.mail.ui.resources.pf1_snz_weekday
import com.zaldera.mail.ui.resources.pf1_snz_weekend
import kotlinx.coroutines.launch
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBRibbonCommand
import com.zaldera.mail.ui.common.ProBadge
import com.zaldera.mail.ui.common.ProUpsellMenu
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.common.proBadgeVisible
import com.zaldera.mail.ui.resources.pf1_snooze_cmd
import com.zaldera.mail.ui.settings.SettingsSection
import kotlinx.coroutines.delay
import androidx.compose.ui.unit.IntOffset
import com.zaldera.mail.ui.common.ProDateTimeDialog
import com.zaldera.mail.ui.resources.pf1_back_at
import com.zaldera.mail.ui.resources.pf1_back_away
import com.zaldera.mail.ui.resources.pf1_back_early
import com.zaldera.mail.ui.resources.pf1_snz_confirm
import androidx.compose.runtime.key
import com.zaldera.mail.designsystem.OneBMessageBar
import com.zaldera.mail.designsystem.OneBMessageBarTone
import com.zaldera.mail.ui.resources.b1_close
import com.zaldera.mail.ui.resources.pf1_drafts_detail
import com.zaldera.mail.ui.resources.pf1_drafts_title
import com.zaldera.mail.ui.resources.pf1_gone_detail
import com.zaldera.mail.ui.resources.pf1_gone_title
import com.zaldera.mail.ui.resources.pf1_hours
import com.zaldera.mail.ui.resources.pf1_late_detail
import com.zaldera.mail.ui.resources.pf1_late_title
import com.zaldera.mail.ui.resources.pf1_minutes
import com.zaldera.mail.ui.resources.pf1_went_detail
import com.zaldera.mail.ui.resources.pf1_went_title
import java.time.Duration
import androidx.compose.foundation.layout.RowScope
import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.designsystem.OneBMessageBarButton
import com.zaldera.mail.ui.resources.pf1_late_edit
import com.zaldera.mail.ui.resources.pf1_send_now
import kotlinx.coroutines.CoroutineScope

// Shared empty flows, collected when the pro services are not available.
private val EMPTY_SCHEDULED: StateFlow<List<ScheduledItem>> = MutableStateFlow(emptyList())
private val EMPTY_SNOOZED: StateFlow<List<SnoozedItem>> = MutableStateFlow(emptyList())
private val EMPTY_RETURNED: StateFlow<List<ReturnedItem>> = MutableStateFlow(emptyList())
private val EMPTY_NOTICES: StateFlow<List<ScheduleNotice>> = MutableStateFlow(emptyList())

/**
 * Returns the current scheduled items and recomposes when they change. With no pro services it
 * collects the shared empty flow, so callers always get a list, empty in that case.
 */
@Composable fun scheduledItems(): List<ScheduledItem> {
  val pro = LocalServices.current.pro
  return (pro?.schedule?.items ?: EMPTY_SCHEDULED).collectAsState().value
}

/**
 * Same pattern as scheduledItems, over the snooze service's snoozed list.
 */
@Composable fun snoozedItems(): List<SnoozedItem> {
  val pro = LocalServices.current.pro
  return (pro?.snooze?.snoozed ?: EMPTY_SNOOZED).collectAsState().value
}

/**
 * Same pattern again, over conversations that have returned from snooze.
 */
@Composable fun returnedItems(): List<ReturnedItem> {
  val pro = LocalServices.current.pro
  return (pro?.snooze?.returned ?: EMPTY_RETURNED).collectAsState().value
}

/** Builds a conversation card for a scheduled send from the item or, when linked, the real message. */
suspend fun scheduledRow(services: MailServices, item: ScheduledItem): SpecialRow {
  // Reads only the current value of the stored message (first() on its flow). A null messageId
  // skips the lookup, and real then stays null.
  val real = item.messageId?.let { services.store.message(it).first() }
  // Fallback chain: the item's own conversation id, then the linked message's, then a synthetic
  // id. An item with id 42 and no links gets the id built as "sched:42".
  val convId = item.conversationId ?: real?.conversationId ?: ConversationId("sched:${item.id}")
  val acct = services.accounts.account(item.accountId)
  // The sender shown is the account's default identity. If the account or identity is missing, an
  // Address built from an empty string is used.
  val from = acct?.defaultIdentity?.let { Address(it.email, it.name) }
    ?: Address("")
  // When no real message is linked, the summary gets a synthetic "sched:" id and the FolderId
  // built from an empty string. Its date is the send time, so the card shows and sorts by when it
  // will go out.
  val latest = MessageSummary(
    id = real?.id ?: MessageId("sched:${item.id}"),
    accountId = item.accountId,
    folderId = real?.folderId ?: FolderId(""),
    conversationId = convId,
    null,
    null,
    from = from,
    to = item.to,
    subject = item.subject,
    preview = item.preview,
    date = item.sendAt,
    hasAttachments = item.hasAttachments,
  )
  // A scheduled card always counts as one read, unflagged message with the sender as its only
  // participant and no folders.
  val convo = Conversation(
    id = convId,
    accountId = item.accountId,
    subject = item.subject,
    latest = latest,
    participants = listOf(from),
    messageCount = 1,
    unreadCount = 0,
    hasAttachments = item.hasAttachments,
    flagged = false,
    false,
    folderIds = emptySet(),
  )
  // The row's time is sendAt. Setting scheduled marks the row so specialListItems keys it by item
  // id.
  return SpecialRow(convo, item.sendAt, scheduled = item)
}

/** Builds a conversation card for a snoozed thread from its locally cached messages (if any). */
suspend fun snoozedRow(services: MailServices, item: SnoozedItem): SpecialRow {
  // Takes a single snapshot of the locally cached messages for the conversation. The list may be
  // empty if nothing is cached.
  val msgs = services.store.conversationMessages(item.conversationId).first()
  // The newest cached message by date becomes the card's latest. With nothing cached, a
  // placeholder summary is built from the snooze item: a "snz:" id derived from the conversation
  // id, the item's sender or an empty address, and the snooze end time as its date.
  val latest = msgs.maxByOrNull { it.date }
    ?: MessageSummary(
      id = MessageId("snz:${item.conversationId}"),
      accountId = item.accountId,
      folderId = FolderId(""),
      conversationId = item.conversationId,
      null,
      null,
      from = item.from ?: Address(""),
      to = emptyList(),
      subject = item.subject,
      preview = "",
      date = item.until,
    )
  // Participants are deduplicated by email, falling back to the latest sender when nothing is
  // cached. messageCount is raised to at least 1 so a placeholder card counts one message. With no
  // cached messages the unread count is 0 and folderIds is empty.
  val convo = Conversation(
    id = item.conversationId,
    accountId = item.accountId,
    subject = latest.subject,
    latest = latest,
    participants = msgs.map { it.from }.distinctBy { it.email }.ifEmpty { listOf(latest.from) },
    messageCount = msgs.size.coerceAtLeast(1),
    unreadCount = msgs.count { !it.flags.seen },
    hasAttachments = msgs.any { it.hasAttachments },
    flagged = msgs.any { it.flags.flagged },
    false,
    folderIds = msgs.map { it.folderId }.toSet(),
  )
  // A snoozed row's time is the moment it comes back (until), which drives its grouping and sort.
  return SpecialRow(convo, item.until, snoozed = item)
}

/**
 * Scheduled or snoozed conversations, grouped by when they are due, under a header
 * with the view title and a count, with a vertical scrollbar.
 */
@Composable
fun SpecialList(
  state: MainState,
  view: SpecialView,
  actions: MailActions,
  modifier: Modifier = Modifier,
) {
  val services = LocalServices.current
  val c = OneBTheme.colors
  val t = OneBTheme.typography
  // Locale, zone and now are read once per composition. Group labels and row times only refresh
  // when something else triggers recomposition.
  val locale = Locale.getDefault()
  val zone = services.clock.zone
  val now = services.clock.instant()

  val accounts by services.accounts.accounts.collectAsState()
  val settings by services.settings.values.collectAsState()
  val sched = scheduledItems()
  val snz = snoozedItems()

  // Starts as an empty list and rebuilds all rows whenever the scheduled list, the snoozed list or
  // the view changes. Until the suspend builders finish, the header count shows 0.
  val rows by produceState<List<SpecialRow>>(emptyList(), sched, snz, view) {
    value = if (view == SpecialView.SCHEDULED) sched.map { scheduledRow(services, it) }
    else snz.map { snoozedRow(services, it) }
  }
  // After every successful composition, publishes the conversations currently listed into
  // MainState so state outside this list sees the same set.
  SideEffect { state.visibleRows = rows.map { it.conversation } }

  Column(
    modifier
      .panelShadow(c.isDark)
      .background(c.bgCard, OneBShapes.xl)
      .clip(OneBShapes.xl),
  ) {
    Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 12.dp, end = 12.dp)) {
      Row(
        Modifier.fillMaxWidth().height(40.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        OneBIconButton(
          FluentIcons.checkboxUnchecked,
          stringResource(Res.string.main_list_select),
          {},
          size = 32.dp,
        )
        Spacer(Modifier.width(8.dp))
        OneBText(
          text = stringResource(
            if (view == SpecialView.SCHEDULED) Res.string.pf1_scheduled
            else Res.string.pf1_snoozed
          ),
          style = t.title3,
          color = c.text,
          maxLines = 1,
        )
        Spacer(Modifier.width(8.dp))
        OneBIcon(FluentIcons.star, null, size = 18.dp, tint = c.text4)
        Spacer(Modifier.weight(1f))
        OneBIconButton(FluentIcons.filter, null, {}, size = 32.dp)
        OneBIconButton(FluentIcons.arrowSort, null, {}, size = 32.dp)
      }
      Row(
        Modifier.fillMaxWidth().height(44.dp).padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        OneBIcon(
          if (view == SpecialView.SCHEDULED) FluentIcons.desktop else ProIcons.Snooze,
          null,
          size = 14.dp,
          tint = c.accentText,
        )
        Spacer(Modifier.width(8.dp))
        OneBText(
          text = stringResource(
            if (view == SpecialView.SCHEDULED) Res.string.pf1_sched_sub
            else Res.string.pf1_snz_sub
          ),
          style = t.caption,
          color = c.text3,
          modifier = Modifier.weight(1f),
          maxLines = 1,
        )
        // The plural count is passed twice: once to choose the plural form and once as the number
        // shown in the text.
        OneBText(
          text = if (view == SpecialView.SCHEDULED)
            pluralStringResource(Res.plurals.pf1_sched_waiting, rows.size, rows.size)
          else pluralStringResource(Res.plurals.pf1_snz_count, rows.size, rows.size),
          style = t.caption,
          color = c.text3,
        )
      }
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(c.strokeSubtle))

    // Rows sorted by time and grouped into a day, next week or later
    val nextWeekLabel = stringResource(Res.string.pf1_group_next_week)
    val laterLabel = stringResource(Res.string.pf1_group_later)
    // Because rows are sorted before groupBy, each group's rows are in time order and groups
    // appear in order of their earliest row. For example, rows due today, tomorrow and next month
    // give two day labels followed by the "later" label. Each day gets its own longDay label, so
    // rows on the same day share a section.
    val groups = rows.sortedBy { it.at }.groupBy { r ->
      when (ProTime.bucket(r.at, now, zone)) {
        ProTime.Bucket.DAY -> ProTime.longDay(r.at, zone, locale)
        ProTime.Bucket.NEXT_WEEK -> nextWeekLabel
        ProTime.Bucket.LATER -> laterLabel
      }
    }.toList()
    // Maps each account id to the theme's account colour picked by the ordinal of the account's
    // colour. It is recomputed only when the accounts or the palette change.
    val accountColorById = remember(accounts, c) {
      accounts.associate { it.id to c.account(it.color.ordinal) }
    }
    // Every identity email and account email, lowercased with Locale.ROOT, so ConversationRow can
    // match the user's own addresses without regard to case.
    val ownAddrs = remember(accounts) {
      accounts.flatMap { a ->
        a.identities.map { it.email.lowercase(Locale.ROOT) } + a.email.lowercase(Locale.ROOT)
      }.toSet()
    }
    // Collapse flags are keyed by group label and reset whenever the view switches, as is the
    // scroll position on the next line.
    val collapsed = remember(view) { mutableStateMapOf<String, Boolean>() }
    val listState = remember(view) { LazyListState() }

    Box(Modifier.weight(1f).fillMaxWidth()) {
      LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
      ) {
        specialListItems(
          groups, collapsed, state, accountColorById, view, ownAddrs, actions,
          now, zone, locale, settings, accounts,
        )
      }
      // The scrollbar shares listState with the LazyColumn, so both track the same scroll
      // position.
      OneBVerticalScrollbar(rememberScrollbarAdapter(listState), true, Modifier.align(Alignment.CenterEnd))
    }
  }
}

/**
 * Emits a header item for every group and, for each group that is open, one item per row. All
 * values are passed in from SpecialList so this list-building function reads no composition locals
 * itself.
 */
private fun LazyListScope.specialListItems(
  groups: List<Pair<String, List<SpecialRow>>>,
  collapsed: MutableMap<String, Boolean>,
  state: MainState,
  accountColorById: Map<AccountId, Color>,
  view: SpecialView,
  ownAddrs: Set<String>,
  actions: MailActions,
  now: Instant,
  zone: ZoneId,
  locale: Locale,
  settings: AppSettings,
  accounts: List<Account>,
) {
  for ((label, groupRows) in groups) {
    // A label with no entry in collapsed counts as open, so every group starts expanded.
    val open = collapsed[label] != true
    item(key = "sg:$label") {
      // Writing the current open flag inverts the state: an open group stores true (collapsed),
      // and a collapsed group stores false (open again).
      SpecialGroupHeader(label, open) { collapsed[label] = open }
    }
    // A collapsed group still shows its header but emits no rows.
    if (!open) continue
    for (r in groupRows) {
      // Scheduled rows are keyed by their item id, since several may share one conversation;
      // other rows use the conversation id, which must appear only once across all groups.
      item(key = r.scheduled?.let { "sched:${it.id}" } ?: r.conversation.id.value) {
        // The row is highlighted when it matches MainState.selected, and a right-click selects it
        // before opening the context menu at the pointer position rounded to whole pixels. myName
        // comes from the first account's default identity only.
        val c = r.conversation
        // Scheduled rows render in sent mode and show the send time; snoozed rows show
        // when they come back.
        ConversationRow(
          c,
          selected = state.selected == c.id,
          hideDivider = false,
          accountColor = accountColorById[c.accountId],
          threaded = settings.conversations,
          open = false,
          sentView = view == SpecialView.SCHEDULED,
          own = ownAddrs,
          myName = accounts.firstOrNull()?.defaultIdentity?.name,
          removing = state.removing[c.id] == true,
          forceHover = false,
          onHover = {},
          onClick = { state.selected = c.id },
          onToggleThread = {},
          onContextMenu = { pos ->
            state.selected = c.id
            state.contextMenu = ContextMenuRequest(c, IntOffset(pos.x.toInt(), pos.y.toInt()))
          },
          onPlaced = null,
          actions = actions,
          timeOverride = (if (view == SpecialView.SCHEDULED) FluentIcons.mailClock else ProIcons.Snooze) to
            ProTime.rowWhen(r.at, now, zone, locale),
        )
      }
    }
  }
}

// Tappable header row for a collapsible group, with a chevron and a label.
@Composable
private fun SpecialGroupHeader(label: String, expanded: Boolean, onToggle: () -> Unit) {
  val c = OneBTheme.colors
  val source = rememberSource()
  // The header is painted on the card colour at 94% alpha, with the whole row as the click target.
  Row(
    Modifier
      .fillMaxWidth()
      .height(OneBTheme.density.groupHeight)
      .background(c.bgCard.copy(alpha = 0.94f))
      .fluentClickable(source, onClick = onToggle)
      .padding(horizontal = 14.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    OneBChevron(expanded)
    Spacer(Modifier.width(8.dp))
    OneBText(label, style = OneBTheme.typography.bodyStrong, color = c.text, maxLines = 1)
  }
}

/**
 * Fills a menu with the snooze header, one entry per quick preset, a "choose" entry, the
 * early-on-reply checkbox and a note. A preset pick calls onPick with its instant and the current
 * early-on-reply setting. Entries dismiss the menu before calling back.
 */
@Composable
fun OneBMenuScope.SnoozeMenuContent(c: Conversation?, onPick: (at: Instant, early: Boolean) -> Unit, onChoose: () -> Unit) {
  val s = LocalServices.current
  val settings by s.settings.values.collectAsState()
  val scope = rememberCoroutineScope()
  val colors = OneBTheme.colors
  val type = OneBTheme.typography
  val zone = s.clock.zone
  val locale = Locale.getDefault()
  // now is a zoned time, so the presets from ProTime.snooze are computed against the clock's zone.
  val now = s.clock.instant().atZone(zone)
  OneBText(
    stringResource(Res.string.pf1_snz_h),
    Modifier.padding(start = 10.dp, top = 6.dp, end = 0.dp, bottom = 4.dp),
    type.captionSmall.copy(fontWeight = type.strong), colors.text3,
  )
  ProTime.snooze(now, settings).forEach { q ->
    data class SRow(val title: String, val icon: ImageVector, val right: String)
    // LATER_TODAY shows only the hour and minute on the right. TOMORROW and WORK_MORNING show
    // rowWhen text, with WORK_MORNING titled with the preset's day name. Any other kind falls
    // through to the weekend entry.
    val row: SRow = when (q.kind) {
      ProTime.Quick.Kind.LATER_TODAY -> SRow(stringResource(Res.string.pf1_snz_today), FluentIcons.clock, ProTime.hm(q.at, zone))
      ProTime.Quick.Kind.TOMORROW -> SRow(stringResource(Res.string.pf1_snz_tomorrow), FluentIcons.weatherSunny, ProTime.rowWhen(q.at, now.toInstant(), zone, locale))
      ProTime.Quick.Kind.WORK_MORNING -> SRow(stringResource(Res.string.pf1_snz_weekday, ProTime.dayName(q.at, zone, locale)), FluentIcons.calendarLtr, ProTime.rowWhen(q.at, now.toInstant(), zone, locale))
      else -> SRow(stringResource(Res.string.pf1_snz_weekend), FluentIcons.calendarLtr, ProTime.rowWhen(q.at, now.toInstant(), zone, locale))
    }
    // settings.snoozeEarlyOnReply is read at click time, so a pick uses the checkbox's current
    // state.
    TwoLineItem(row.title, "", row.icon, row.right) { dismiss(); onPick(q.at, settings.snoozeEarlyOnReply) }
  }
  // Opens the custom chooser through onChoose, with no preset time attached.
  TwoLineItem(stringResource(Res.string.pf1_snz_choose), "", FluentIcons.mailClock, null) { dismiss(); onChoose() }
  OneBMenuSeparator()
  Row(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
    // The toggle only writes the setting in a coroutine. The checkbox shows the new value once the
    // settings flow emits it and this menu recomposes.
    OneBCheckbox(settings.snoozeEarlyOnReply, { v -> scope.launch { s.settings.update { it.copy(snoozeEarlyOnReply = v) } } })
    Spacer(Modifier.width(12.dp))
    OneBText(stringResource(Res.string.pf1_snz_early), style = type.body, color = colors.text)
  }
  // Only true when a conversation is given and its account's provider is GMAIL. That choice
  // selects which name is passed into the note text.
  val gmail = c != null && s.accounts.account(c.accountId)?.provider == ProviderKind.GMAIL
  Row(
    Modifier.padding(top = 2.dp).widthIn(max = 360.dp).fillMaxWidth()
      .background(colors.bgSubtle, OneBShapes.l).padding(horizontal = 12.dp, vertical = 9.dp),
    verticalAlignment = Alignment.Top,
  ) {
    OneBIcon(FluentIcons.cloudSync, null, Modifier.padding(top = 2.dp), 14.dp, colors.text3)
    Spacer(Modifier.width(10.dp))
    OneBText(stringResource(Res.string.pf1_snz_note, if (gmail) "1B Snoozed" else "Snoozed"),
      style = type.caption, color = colors.text2)
  }
}

/**
 * Ribbon command that opens either the snooze presets for the current selection or the Pro upsell
 * menu. The open flag is kept locally.
 */
@Composable
fun SnoozeRibbonButton(state: MainState, actions: MailActions) {
  val selEnabled = state.selected != null
  // When the feature is allowed, the real menu is used; otherwise the same button opens the
  // upsell.
  val preview = proAllowed(ProFeature.SNOOZE)
  val proBadge = proBadgeVisible(ProFeature.SNOOZE)
  var open by remember { mutableStateOf(false) }
  val sel = actions.selection
  // When the system property "onebmail.shotPro" starts with "snz-", the menu opens by itself 900
  // ms after the button first composes.
  LaunchedEffect(Unit) {
    val shotDir = System.getProperty("onebmail.shotPro") ?: ""
    if (shotDir.startsWith("snz-")) { delay(900); open = true }
  }
  Box {
    // Without the feature the button stays enabled even with nothing selected, so the upsell can
    // always be reached. With the feature it needs a selection.
    OneBRibbonCommand(
      ProIcons.Snooze, stringResource(Res.string.pf1_snooze_cmd), { open = true },
      enabled = selEnabled || !preview, on = open, chevron = true,
      badge = if (proBadge) { { ProBadge() } } else null,
    )
    // Both branches share the local open flag, and closing either menu resets it.
    if (preview) {
      OneBMenu(open, { open = false }, anchor = MenuAnchor.Below(), minWidth = 360.dp) {
        snoozeMenuContent(sel, actions, state, this)
      }
    } else {
      ProUpsellMenu(open, ProFeature.SNOOZE, { open = false }, { state.settingsSection = SettingsSection.PRO })
    }
  }
}

/**
 * Shared host for the snooze action: the preset menu (or the Pro upsell),
 * the custom date and time chooser, and applying a pending snooze.
 * State and actions come from the caller; the clock and the settings come
 * from `LocalServices`.
 */
@Composable
fun SnoozeHost(state: MainState, actions: MailActions) {
  val svc = LocalServices.current
  val menuReq = state.snoozeRequest
  val allowed = proAllowed(ProFeature.SNOOZE)
  // Apply a pending snooze once, then clear it.
  LaunchedEffect(state.pendingSnooze) {
    // Reading the value and clearing it before snoozing makes each request apply once. The clear
    // restarts this effect, which then returns at once on null.
    val pend = state.pendingSnooze ?: return@LaunchedEffect
    state.pendingSnooze = null
    actions.snooze(pend.first, pend.second, pend.third)
  }
  // Preset menu for Pro users, the upsell menu otherwise.
  if (allowed) {
    // The menu is shown exactly while a snooze request is set, anchored at the request's position
    // (or the origin). Dismissing it clears the request.
    OneBMenu(
      menuReq != null,
      { state.snoozeRequest = null },
      MenuAnchor.AtPoint(menuReq?.position ?: IntOffset.Zero),
      360.dp
    ) {
      if (menuReq != null) {
        snoozeMenuContent(menuReq.conversation, actions, state, this)
      }
    }
  } else {
    ProUpsellMenu(
      menuReq != null, ProFeature.SNOOZE,
      { state.snoozeRequest = null },
      { state.settingsSection = SettingsSection.PRO },
      MenuAnchor.AtPoint(menuReq?.position ?: IntOffset.Zero))
  }
  // Custom date and time chooser.
  val chooseReq = state.snoozeChoose
  // The chooser is shown only while snoozeChoose holds a conversation. Clearing it, by cancel or
  // confirm, closes the dialog.
  if (chooseReq != null) {
    val sv by svc.settings.values.collectAsState()
    val now = svc.clock.instant()
    // Pre-fill: the existing snooze time when there is one, else the
    // first preset that is not later today.
    val existing = snoozedItems()
      .firstOrNull { it.conversationId == chooseReq.id }?.until
    // An already snoozed conversation opens at its current until time. Otherwise the dialog opens
    // at the first quick preset whose kind is not LATER_TODAY, such as tomorrow's preset when it
    // comes next.
    val preset = existing ?: ProTime.snooze(
      now.atZone(svc.clock.zone), sv
    ).first { it.kind != ProTime.Quick.Kind.LATER_TODAY }.at
    // On confirm, snoozeChooseConfirm queues the snooze. The LaunchedEffect above then applies it,
    // the same path as a preset pick.
    ProDateTimeDialog(
      stringResource(Res.string.pf1_snz_h), ProIcons.Snooze,
      stringResource(Res.string.pf1_snz_confirm), preset, now,
      svc.clock.zone, { state.snoozeChoose = null },
      { at -> snoozeChooseConfirm(state, actions, chooseReq, sv, at) })
  }
}

/** The snooze presets for [c]: a pick is applied by [SnoozeHost], "choose" opens the date and time chooser. */
@Composable
private fun snoozeMenuContent(c: Conversation?, actions: MailActions, state: MainState, menu: OneBMenuScope) {
  // A pick with no conversation is ignored. Choosing with a null conversation stores null, so
  // SnoozeHost does not show the chooser.
  menu.SnoozeMenuContent(
    c,
    onPick = { at, early -> if (c != null) state.pendingSnooze = Triple(c, at, early) },
    onChoose = { state.snoozeChoose = c },
  )
}

/** The chooser's time is confirmed: close it and snooze with the early-on-reply setting. */
private fun snoozeChooseConfirm(state: MainState, actions: MailActions, c: Conversation, settings: AppSettings, at: Instant) {
  // Closing the chooser and queuing the snooze are separate state writes. The snooze itself runs
  // later in SnoozeHost's effect.
  state.snoozeChoose = null
  state.pendingSnooze = Triple(c, at, settings.snoozeEarlyOnReply)
}

/**
 * Builds the chip label for a returned conversation from its reason. LATE and ON_TIME include the
 * until time as hour and minute in the clock's zone. The when is exhaustive, so every new Reason
 * needs its own branch.
 */
@Composable fun backChip(r: ReturnedItem): String {
  val zone = LocalServices.current.clock.zone
  return when (r.reason) {
    ReturnedItem.Reason.NEW_REPLY ->
      stringResource(Res.string.pf1_back_early)
    ReturnedItem.Reason.LATE ->
      stringResource(
        Res.string.pf1_back_away, ProTime.hm(r.until, zone)
      )
    ReturnedItem.Reason.ON_TIME ->
      stringResource(
        Res.string.pf1_back_at, ProTime.hm(r.until, zone)
      )
  }
}

// Draws one message bar per schedule notice, sorted so that late asks come first,
// and lets the user dismiss each one.

// In-app schedule notices (late asks, sent-late, moved-to-Drafts, gone-elsewhere).
@Composable
fun ScheduleNoticeBars(state: MainState) {
  val services = LocalServices.current
  // Without pro services no bars are drawn at all.
  val pro = services.pro ?: return
  val notices by pro.schedule.notices.collectAsState()
  val scope = rememberCoroutineScope()
  val zone = services.clock.zone
  // Late asks come first, then the other notices.
  val ordered = notices.sortedBy { if (it.kind == ScheduleNotice.Kind.LATE_ASK) 0 else 1 }
  // sortedBy is stable, so notices of the same rank keep the order of the notices flow.
  for (n in ordered) {
    // Keying by id plus kind keeps each bar's remembered state attached to its notice when the
    // list is reordered.
    key(n.id + n.kind) {
      Box(modifier = Modifier.padding(bottom = 8.dp), contentAlignment = Alignment.TopStart) {
        when (n.kind) {
          ScheduleNotice.Kind.LATE_ASK -> {
            // The delay is measured from the due time to now and clamped at zero, so a notice
            // shown before its due time reads as zero minutes late.
            val late = Duration.between(n.due, services.clock.instant()).coerceAtLeast(Duration.ZERO)
            // At one hour or more, only whole hours are shown: due 10:00 and now 11:45 gives 1
            // hour. Under an hour, whole minutes are shown: now 10:40 gives 40 minutes.
            val dur = if (late.toHours() >= 1) pluralStringResource(Res.plurals.pf1_hours, late.toHours().toInt(), late.toHours().toInt())
                      else pluralStringResource(Res.plurals.pf1_minutes, late.toMinutes().toInt(), late.toMinutes().toInt())
            // The dismiss lambda is remembered per pro service and notice, so it keeps the same
            // instance across recompositions. It asks the schedule service to drop this notice by
            // id.
            OneBMessageBar(
              true,
              title = stringResource(Res.string.pf1_late_title, n.subject, dur),
              detail = stringResource(Res.string.pf1_late_detail, ProTime.hm(n.due, zone)),
              onDismiss = remember(pro, n) { { pro.schedule.dismissNotice(n.id) } },
              tone = OneBMessageBarTone.Warning,
              icon = FluentIcons.mailClock,
              dismissLabel = stringResource(Res.string.b1_close),
              actions = { ScheduleNoticeActions(scope, pro, n, state) },
            )
          }
          // The title carries the actual send time (empty when at is null) and the originally due
          // time, each as hour and minute.
          ScheduleNotice.Kind.SENT_LATE -> OneBMessageBar(
            true,
            title = stringResource(Res.string.pf1_went_title, n.subject, n.at?.let { ProTime.hm(it, zone) } ?: "", ProTime.hm(n.due, zone)),
            detail = stringResource(Res.string.pf1_went_detail),
            onDismiss = remember(pro, n) { { pro.schedule.dismissNotice(n.id) } },
            tone = OneBMessageBarTone.Info,
            icon = FluentIcons.checkmarkCircleFilled,
            dismissLabel = stringResource(Res.string.b1_close),
          )
          // Same dismissal path as the other kinds. This bar has no custom icon and no actions.
          ScheduleNotice.Kind.GONE_ELSEWHERE -> OneBMessageBar(
            true,
            title = stringResource(Res.string.pf1_gone_title, n.subject),
            detail = stringResource(Res.string.pf1_gone_detail),
            onDismiss = remember(pro, n) { { pro.schedule.dismissNotice(n.id) } },
            tone = OneBMessageBarTone.Info,
            dismissLabel = stringResource(Res.string.b1_close),
          )
          // Same form as GONE_ELSEWHERE, with its own title and detail strings.
          ScheduleNotice.Kind.MOVED_TO_DRAFTS -> OneBMessageBar(
            true,
            title = stringResource(Res.string.pf1_drafts_title, n.subject),
            detail = stringResource(Res.string.pf1_drafts_detail),
            onDismiss = remember(pro, n) { { pro.schedule.dismissNotice(n.id) } },
            tone = OneBMessageBarTone.Info,
            dismissLabel = stringResource(Res.string.b1_close),
          )
        }
      }
    }
  }
}

// Action buttons shown inside the message bar of a scheduled send notice.
@Composable
private fun RowScope.ScheduleNoticeActions(
  scope: CoroutineScope,
  pro: ProServices,
  notice: ScheduleNotice,
  state: MainState,
) {
  // Both buttons launch in the scope remembered by ScheduleNoticeBars, handing the notice to
  // scheduleNoticeSendNow or, with MainState, to scheduleNoticeCancel.
  OneBMessageBarButton(
    stringResource(Res.string.pf1_send_now),
    { scope.launch { scheduleNoticeSendNow(pro, notice) } },
  )
  OneBMessageBarButton(
    stringResource(Res.string.pf1_late_edit),
    { scope.launch { scheduleNoticeCancel(pro, notice, state) } },
  )
}
