/*
 * Provides the Compose UI for follow-up reminders on sent mail. It covers the composer's reminder
 * button and chip, a navigation entry with a count, the grouped waiting list of sent
 * conversations, the reading-pane bar and a compact row chip. Each piece gets its service from
 * FollowUps.service() and draws nothing when that is null. Delay and recipient choices all go
 * through RemindMenuContent, and each caller decides what a pick does: write a plan state, or call
 * set/cancel on the service in a coroutine and show a toast. Due instants come from dueFor(now,
 * plan), using the clock's current instant and zone, and FollowUps.shortWhen/longWhen format them.
 */
package com.zaldera.mail.ui.calm

import org.jetbrains.compose.resources.getString
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.ui.main.ContextMenuRequest
import androidx.compose.ui.unit.IntOffset
import com.zaldera.mail.ui.main.RowChip
import com.zaldera.mail.ui.main.ConversationRow
import com.zaldera.mail.ui.resources.pf2d_done_toast
import com.zaldera.mail.ui.resources.pf2d_set_toast
import com.zaldera.mail.ui.resources.pf2d_auto_chip
import com.zaldera.mail.ui.resources.pf2d_sent_chip
import com.zaldera.mail.ui.settings.SettingsSection
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.FollowUpItem
import com.zaldera.mail.core.api.FollowUpPlan
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.ProBadge
import com.zaldera.mail.ui.common.ProDateTimeDialog
import com.zaldera.mail.ui.common.ProUpsellMenu
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.common.proBadgeVisible
import com.zaldera.mail.ui.compose.ComposeState
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2d_clear_reminder
import com.zaldera.mail.ui.resources.pf2d_menu_h
import com.zaldera.mail.ui.resources.pf2d_pick_datetime
import com.zaldera.mail.ui.resources.pf2d_remind_me
import com.zaldera.mail.ui.resources.pf2d_reminder_at
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import com.zaldera.mail.core.api.FollowUpService
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.designsystem.OneBMenuSeparator
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.reader.richText
import com.zaldera.mail.ui.resources.pf2d_anyone
import com.zaldera.mail.ui.resources.pf2d_counts_h
import com.zaldera.mail.ui.resources.pf2d_no_reminder
import com.zaldera.mail.ui.resources.pf2d_days
import com.zaldera.mail.ui.resources.pf2d_note
import com.zaldera.mail.ui.resources.pf2d_only
import com.zaldera.mail.ui.resources.pf2d_week
import com.zaldera.mail.ui.resources.pf2_fu_choose
import org.jetbrains.compose.resources.pluralStringResource
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBNavItem
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.SpecialView
import com.zaldera.mail.ui.resources.pf2d_chip
import com.zaldera.mail.ui.resources.pf2d_waiting
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.designsystem.OneBVerticalScrollbar
import com.zaldera.mail.designsystem.panelShadow
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.resources.main_list_select
import com.zaldera.mail.ui.resources.pf2d_empty
import com.zaldera.mail.ui.resources.pf2d_empty_sub
import com.zaldera.mail.ui.resources.pf2d_group_due
import com.zaldera.mail.ui.resources.pf2d_group_later
import com.zaldera.mail.ui.resources.pf2d_group_soon
import com.zaldera.mail.ui.resources.pf2d_n_waiting
import com.zaldera.mail.ui.resources.pf2d_today
import com.zaldera.mail.ui.resources.pf2d_waiting_sub
import java.time.Duration
import com.zaldera.mail.designsystem.OneBChevron
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.resources.pf2d_group_due_sub
import androidx.compose.foundation.border
import androidx.compose.runtime.rememberCoroutineScope
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.designsystem.OneBElevation
import com.zaldera.mail.designsystem.fluentShadow
import com.zaldera.mail.ui.main.ComposeRequest
import com.zaldera.mail.ui.main.ReadingPaneHost
import com.zaldera.mail.ui.resources.pf2d_again
import com.zaldera.mail.ui.resources.pf2d_and
import com.zaldera.mail.ui.resources.pf2d_bar_due
import com.zaldera.mail.ui.resources.pf2d_bar_due_sub
import com.zaldera.mail.ui.resources.pf2d_bar_waiting
import com.zaldera.mail.ui.resources.pf2d_bar_waiting_sub
import com.zaldera.mail.ui.resources.pf2d_bar_waiting_sub1
import com.zaldera.mail.ui.resources.pf2d_cancel
import com.zaldera.mail.ui.resources.pf2d_cancelled
import com.zaldera.mail.ui.resources.pf2d_change
import com.zaldera.mail.ui.resources.pf2d_done
import com.zaldera.mail.ui.resources.pf2d_follow_up
import com.zaldera.mail.ui.resources.pf2d_on
import com.zaldera.mail.ui.resources.pf2d_today_at
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.zaldera.mail.ui.resources.pf2d_clear_your
import com.zaldera.mail.ui.resources.pf2d_del_msg
import com.zaldera.mail.ui.resources.pf2d_edit
import com.zaldera.mail.ui.resources.pf2d_follow_threads
import com.zaldera.mail.ui.resources.pf2d_row_chip
import com.zaldera.mail.ui.resources.pf2d_row_chip_on
import com.zaldera.mail.ui.resources.pf2d_set
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBRadio
import com.zaldera.mail.designsystem.OneBTypography
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldera.mail.core.api.MailServices
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

/**
 * Module-wide flow of follow-up items. It starts as an empty list.
 */
internal val NO_FOLLOW = MutableStateFlow<List<FollowUpItem>>(emptyList())

/**
 * "Remind me" button for the message being composed. Tap opens a menu of presets plus
 * a date & time picker; without Pro it opens an upsell menu instead. Renders nothing
 * when no follow-up service is available.
 */
@Composable
fun RemindMeButton(st: ComposeState) {
    val svc = LocalServices.current
    // With no follow-up service the composable returns here, so nothing is drawn and none of the
    // state below is remembered.
    val service = FollowUps.service() ?: return
    // Decides between the real reminder menu and the Pro upsell menu. Both are driven by the same
    // open flag.
    val allowed = proAllowed(ProFeature.FOLLOW_UP)
    // Every pick below writes plan.value. A null value means no reminder, and a non-null one
    // changes the button label and style on the next recomposition.
    val plan = FollowUps.planOf(st)
    // The menu starts open only when the system property onebmail.shotPro equals "follow-menu" or
    // "follow-free". Otherwise it starts closed.
    var open by androidx.compose.runtime.remember { mutableStateOf(
        System.getProperty("onebmail.shotPro") == "follow-menu" ||
            System.getProperty("onebmail.shotPro") == "follow-free") }
    // Controls the exact date-and-time dialog. RemindMenuContent sets it through onChoose, and the
    // dialog clears it on dismiss or confirm.
    var choose by androidx.compose.runtime.remember { mutableStateOf(false) }
        val mainState = LocalMainState.current
        // The clock is read on each recomposition, so labels reflect the instant of the last
        // recomposition, not a live clock.
        val now = svc.clock.instant()
        val zone = svc.clock.zone
        val locale = Locale.getDefault()
        // Keyed on Unit, this runs once when the button enters composition. If the property is
        // "follow-set" and no plan exists yet, it seeds a 3-day plan; an existing plan is kept.
        androidx.compose.runtime.LaunchedEffect(Unit) {
            if (System.getProperty("onebmail.shotPro") == "follow-set" && plan.value == null)
                plan.value = FollowUpPlan(days = 3)
        }
        // Snapshot of the plan for this composition, so the label, style and menu all see the same
        // value.
        val p = plan.value

        Box {
            // With no plan the plain "remind me" text is shown. Otherwise the reminder_at string
            // gets the short form of the due instant, for example a 2-day plan shows the time two
            // days on from now, as computed by dueFor.
            val label = if (p == null) stringResource(Res.string.pf2d_remind_me)
            else stringResource(Res.string.pf2d_reminder_at,
                FollowUps.shortWhen(service.dueFor(now, p), now, zone, locale))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A set reminder shows the Subtle style with accent-coloured content. No reminder
                // shows the Ghost style with the default colour.
                OneBButton(
                    text = label,
                    onClick = { open = true },
                    style = if (p != null) OneBButtonStyle.Subtle else OneBButtonStyle.Ghost,
                    icon = CalmIcons.Bell,
                    contentColor = if (p != null) OneBTheme.colors.accentText else null,
                )
                // The Pro badge appears only when the feature is not allowed and the badge is
                // marked visible for it.
                if (!allowed && proBadgeVisible(ProFeature.FOLLOW_UP))
                    ProBadge(Modifier.padding(start = 2.dp))
            }
            if (allowed) {
                OneBMenu(expanded = open, onDismiss = { open = false },
                    anchor = MenuAnchor.Below(), minWidth = 420.dp) {
                    // Presets, "choose a time" and, with recipients, who must answer.
                    RemindMenuContent(
                        service, p, st.to.map { it.display to it.email },
                        onPick = { plan.value = it },
                        onChoose = { choose = true },
                    )
                }
            } else {
                // See Pro closes the menu, then opens the Pro settings.
                ProUpsellMenu(
                    expanded = open,
                    feature = ProFeature.FOLLOW_UP,
                    onDismiss = { open = false },
                    onSeePro = { mainState?.settingsSection = SettingsSection.PRO },
                )
            }
        }

        // The dialog opens pre-set to the time a 3-day preset would give. Confirming stores a plan
        // with only an absolute time, which replaces any day-based plan and drops any onlyTo
        // restriction, then closes the dialog.
        if (choose) {
            ProDateTimeDialog(
                title = stringResource(Res.string.pf2d_menu_h),
                icon = CalmIcons.Bell,
                confirmLabel = stringResource(Res.string.pf2d_remind_me),
                initial = service.dueFor(now, FollowUpPlan(days = 3)),
                now = now, zone = zone,
                onDismiss = { choose = false },
                onConfirm = { at ->
                    plan.value = FollowUpPlan(at = at)
                    choose = false
                },
            )
        }
}

// Draws the reminder menu: the choices for a follow-up delay, the
// "choose" and "no reminder" entries, and the recipient picker when people are given.
@Composable
fun OneBMenuScope.RemindMenuContent(
    svc: FollowUpService,
    current: FollowUpPlan?,
    people: List<Pair<String, String>>,
    onPick: (FollowUpPlan?) -> Unit,
    onChoose: () -> Unit,
    showWho: Boolean = true
) {
    // The clock is read once per composition, so every preset's trailing due time is computed from
    // the same instant.
    val services = LocalServices.current; val c = OneBTheme.colors; val t = OneBTheme.typography
    val now = services.clock.instant(); val zone = services.clock.zone; val locale = Locale.getDefault()
    OneBText(stringResource(Res.string.pf2d_menu_h),
        Modifier.padding(start = 10.dp, top = 6.dp, end = 0.dp, bottom = 4.dp),
        t.captionSmall.copy(fontWeight = t.strong), c.text3)
    // Fixed delays; each entry shows its absolute due time.
    listOf(1, 2, 3, 7).forEach { days ->
        val plan = FollowUpPlan(days = days, onlyTo = current?.onlyTo)
        // Seven days uses the "week" string; other counts use the plural days resource, for
        // example 2 selects the plural form for 2. Each preset keeps the current onlyTo, so
        // changing the delay does not drop a chosen recipient. An entry is checked only when the
        // current plan has the same day count and no absolute time, so a custom time leaves every
        // preset unchecked.
        val label = if (days == 7) stringResource(Res.string.pf2d_week) else
                    pluralStringResource(Res.plurals.pf2d_days, days, days)
        // Only the 1-day preset gets the sun icon; 2, 3 and 7 days use the calendar icon.
        val icon = if (days == 1) FluentIcons.weatherSunny else FluentIcons.calendarLtr
        // The due instant goes through the shared formatter.
        OneBMenuItem(label,
            { onPick(plan) }, icon, trailingText = FollowUps.shortWhen(svc.dueFor(now, plan), now, zone, locale),
            checked = current != null && current.days == days && current.at == null)
    }
    // "Choose" only calls onChoose. Opening and handling the date picker is left to the caller.
    OneBMenuItem(stringResource(Res.string.pf2_fu_choose), { onChoose() }, FluentIcons.mailClock)
    // The "no reminder" entry appears only while a plan exists, and it passes null to onPick.
    if (current != null) {
        OneBMenuItem(stringResource(Res.string.pf2d_no_reminder), { onPick(null) }, FluentIcons.dismiss)
    }
    // "Only when…": restrict to recipients, keep the chosen reminder delay.
    // Hidden when showWho is off or there are no people.
    if (!showWho || people.isEmpty()) return
    OneBMenuSeparator()
    OneBText(stringResource(Res.string.pf2d_counts_h),
        Modifier.padding(start = 10.dp, top = 4.dp, end = 0.dp, bottom = 4.dp),
        t.captionSmall.copy(fontWeight = t.strong), c.text3)
    // Base plan for the recipient entries: the current plan, or a new plan using the followDays
    // setting. For example, with followDays 5 and no current plan, picking a person yields
    // FollowUpPlan(days = 5, onlyTo = that email), so choosing who also sets a delay.
    val base = current ?: FollowUpPlan(days = services.settings.values.value.inboxPro.followDays)
    // An entry is selected when the current onlyTo matches its address, ignoring case. With a null
    // receiver this compares to null, so "anyone" is selected when there is no plan or no
    // restriction.
    @Composable
    fun who(label: String, onlyTo: String?) = RemindMenuWho(t, c, label,
        current?.onlyTo.equals(onlyTo, ignoreCase = true)) { onPick(base.copy(onlyTo = onlyTo)) }
    // "Anyone" passes null as onlyTo, which removes any restriction while keeping the base delay.
    who(stringResource(Res.string.pf2d_anyone), null)
    // The early return guarantees at least one person. Every person in the list gets an "only"
    // entry, in the order given.
    people.forEach { (name, email) -> who(stringResource(Res.string.pf2d_only, name), email) }
    // Info note in a subtle rounded box.
    Row(Modifier.padding(6.dp).widthIn(max = 400.dp).fillMaxWidth()
        .background(c.bgSubtle, OneBShapes.l).padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.Top) {
        // Icon of the info note. It is nudged down by 2dp to line up with the first line of the
        // caption.
        OneBIcon(FluentIcons.info, null, Modifier.padding(top = 2.dp), 14.dp, c.text3)
        Spacer(Modifier.width(8.dp))
        OneBText(richText(stringResource(Res.string.pf2d_note)), Modifier, t.caption, c.text3)
    }
}

@Composable
fun RemindChip(st: ComposeState) {
    val services = LocalServices.current
    // Without a follow-up service nothing is drawn.
    val fus = FollowUps.service() ?: return
    val plan = FollowUps.planOf(st)
    // The chip shows only while a reminder is set. Clearing the plan removes it on the next
    // recomposition.
    val p = plan.value ?: return
    val c = OneBTheme.colors; val ty = OneBTheme.typography
    val now = services.clock.instant()
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .background(c.accentTint, OneBShapes.l).padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(CalmIcons.Bell, null, size = 14.dp, tint = c.accentText)
        Spacer(Modifier.width(8.dp))
        // The text is the chip string with the long form of the due instant in the clock's zone.
        // richText renders it as styled text, limited to two lines in the remaining width.
        OneBText(
            richText(stringResource(
                Res.string.pf2d_chip,
                FollowUps.longWhen(fus.dueFor(now, p), services.clock.zone, Locale.getDefault()),
            )),
            Modifier.weight(1f).padding(vertical = 8.dp), ty.body, c.text2, maxLines = 2,
        )
        // Dismiss sets the plan to null, which also hides this chip. The lambda is remembered per
        // plan state object.
        OneBIconButton(
            FluentIcons.dismiss, contentDescription = stringResource(Res.string.pf2d_no_reminder),
            onClick = remember(plan) { { plan.value = null } },
            size = 28.dp, iconSize = 14.dp,
        )
    }
}

@Composable
fun FollowNavItem(state: MainState, ) {
    // Hidden entirely when FollowUps.on() is false.
    if (!FollowUps.on()) return
    // The badge count is the number of follow-up items, whether or not their conversations are
    // loaded.
    val items = FollowUps.items()
    // Selected only in the WAITING special view with no search active. A click clears the current
    // selection before opening the view.
    OneBNavItem(
        stringResource(Res.string.pf2d_waiting), CalmIcons.Hourglass,
        selected = state.special == SpecialView.WAITING && state.search == null,
        onClick = remember(state) { { state.selected = null; state.openSpecial(SpecialView.WAITING) } },
        Modifier, count = items.size, true,
    )
}

// The follow-up screen: a header with the selection, filter and sort buttons, then either
// an empty-state message or the grouped, scrollable list of waiting conversations.
@Composable
fun WaitingList(state: MainState, actions: MailActions, modifier: Modifier) {
    val s = LocalServices.current
    val colors = OneBTheme.colors
    val type = OneBTheme.typography
    // Follow-up items. They are only shown when their conversation appears among the loaded sent
    // conversations below.
    val items = FollowUps.items()
    val accounts by s.accounts.accounts.collectAsState()
    val settings by s.settings.values.collectAsState()
    // Remembered without keys, so the store query over the unified SENT folder is built once for
    // the lifetime of this list in composition.
    val sentFlow = remember {
        s.store.conversations(ConversationQuery(MailboxSelector.Unified(FolderRole.SENT)), 2000)
    }
    // Starts as null until the first emission. The empty-state check below tests for null so that
    // it is not shown while the query is still loading.
    val sent by sentFlow.collectAsState(null)
    // Indexes sent conversations by id for the join below; it is rebuilt only when the sent list
    // changes.
    val sentMap = remember(sent) { sent.orEmpty().associateBy { it.id } }
    val now = s.clock.instant()
    val zone = s.clock.zone
    val locale = Locale.getDefault()
    // Joins each follow-up item to its sent conversation by id. Items whose conversation is not
    // loaded are dropped, and the order follows the item list.
    val rows = items.mapNotNull { item -> sentMap[item.conversationId]?.let { it to item } }
    // Publish the on-screen rows to the main state.
    SideEffect { state.visibleRows = rows.map { it.first } }

    Column(
        modifier
            .panelShadow(colors.isDark)
            .background(colors.bgCard, OneBShapes.xl)
            .clip(OneBShapes.xl),
    ) {
        Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 12.dp, end = 12.dp)) {
            Row(
                Modifier.fillMaxWidth().height(40.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OneBIconButton(FluentIcons.checkboxUnchecked,
                    stringResource(Res.string.main_list_select), {}, size = 32.dp)
                Spacer(Modifier.width(8.dp))
                OneBText(stringResource(Res.string.pf2d_waiting), style = type.title3,
                    color = colors.text, maxLines = 1)
                Spacer(Modifier.width(8.dp))
                OneBIcon(FluentIcons.star, null, size = 18.dp, tint = colors.text4)
                Spacer(Modifier.weight(1f))
                OneBIconButton(FluentIcons.filter, null, {}, size = 32.dp)
                OneBIconButton(FluentIcons.arrowSort, null, {}, size = 32.dp)
            }
            Row(
                Modifier.fillMaxWidth().height(44.dp).padding(start = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OneBIcon(CalmIcons.Bell, null, size = 14.dp, tint = colors.accentText)
                Spacer(Modifier.width(8.dp))
                OneBText(stringResource(Res.string.pf2d_waiting_sub), Modifier.weight(1f),
                    style = type.caption, color = colors.text3, maxLines = 1)
                OneBText(pluralStringResource(Res.plurals.pf2d_n_waiting, items.size, items.size),
                    style = type.caption, color = colors.text3)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.strokeSubtle))

        // The empty state needs loaded data and no joined rows. While sent is still null, the else
        // branch runs with no groups, so the list area is blank.
        if (sent != null && rows.isEmpty()) {
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier.size(72.dp).background(colors.accentTint, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { OneBIcon(CalmIcons.Hourglass, null, size = 32.dp, tint = colors.accentText) }
                Spacer(Modifier.height(16.dp))
                OneBText(stringResource(Res.string.pf2d_empty), style = type.subtitle, color = colors.text)
                Spacer(Modifier.height(6.dp))
                OneBText(
                    stringResource(Res.string.pf2d_empty_sub),
                    Modifier.widthIn(max = 340.dp),
                    style = type.body.copy(textAlign = TextAlign.Center),
                    color = colors.text3,
                )
            }
        } else {
            val dueLabel = stringResource(Res.string.pf2d_group_due)
            val soonLabel = stringResource(Res.string.pf2d_group_soon)
            val laterLabel = stringResource(Res.string.pf2d_group_later)
            // Groups rows by distance to the due time. Due items go first; otherwise whole days
            // until due below 3 count as soon. Duration.toDays truncates, so 2 days 23 hours is
            // soon and exactly 3 days is later.
            val grouped = rows.groupBy { (_, item) ->
                when {
                    item.isDue(now) -> dueLabel
                    Duration.between(now, item.due).toDays() < 3 -> soonLabel
                    else -> laterLabel
                }
            }
            // Orders groups as due, soon, later by position in the fixed label list. Empty groups
            // are simply absent, because groupBy only creates keys that occur.
            val groups = grouped.toList().sortedBy { (k, _) ->
                listOf(dueLabel, soonLabel, laterLabel).indexOf(k)
            }
            // Lowercased addresses of every account and its identities, used by rows to recognise
            // the user's own addresses. Recomputed only when accounts change.
            val ownEmails = remember(accounts) {
                accounts.flatMap { a ->
                    a.identities.map { it.email.lowercase() } + a.email.lowercase()
                }.toSet()
            }
            // Maps each account id to its theme colour, chosen by the ordinal of the account's
            // colour.
            val accountColors = remember(accounts, colors) {
                accounts.associate { acc -> acc.id to colors.account(acc.color.ordinal) }
            }
            // Collapsed state per group, keyed by the group's label text. It survives
            // recomposition, but not leaving this branch.
            val closed = remember { mutableStateMapOf<String, Boolean>() }
            // Shared by the LazyColumn and the scrollbar, so both follow the same scroll position.
            val listState = remember { LazyListState() }
            // Resolved once here with a NUL argument. Each row later replaces the NUL with its own
            // HH:mm time.
            val todayStr = stringResource(Res.string.pf2d_today, "\u0000")
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                LazyColumn(Modifier.fillMaxWidth(), listState) {
                    waitingListGroups(groups, closed, zone, now, todayStr, locale, state,
                        accountColors, ownEmails, actions, settings, accounts)
                }
                // The scrollbar sits at the right edge over the list and reads the same list
                // state.
                OneBVerticalScrollbar(
                    rememberScrollbarAdapter(listState),
                    true,
                    Modifier.align(Alignment.CenterEnd),
                )
            }
        }
    }
}

/** Short auto text taken from an out-of-office preview ("I'm away until Mon") */
internal fun autoText(preview: String): String {
    // Trims the preview and removes a single trailing period before matching.
    val p = preview.trim().removeSuffix(".")
    val m = Regex("(?i)(away|out of (the )?office|back)[^.,;]{0,24}").find(p)?.value
        ?: p.take(28)
    // Cuts at the first whitespace-surrounded connector word and keeps only the part before it.
    // For example, "back Monday and reply then" becomes "back Monday".
    val short = m.split(Regex("(?i)\\s+(and|y|und|et|e)\\s+")).first().trim()
    // Lowercases only the first character, so "Away until Mon" becomes "away until Mon" to sit
    // inside the chip sentence.
    return short.replaceFirstChar { it.lowercase() }
}

/**
 * Collapsible group header: a chevron and a single-line label on a 94% opaque card background. The
 * whole row toggles the group, and the expanded state is owned by the caller.
 */
@Composable
private fun WaitGroupHeader(label: String, expanded: Boolean, onToggle: () -> Unit) {
    val c = OneBTheme.colors
    val ix = rememberSource()
    Row(
        Modifier.fillMaxWidth()
            .height(OneBTheme.density.groupHeight)
            .background(c.bgCard.copy(alpha = 0.94f))
            .fluentClickable(ix, onClick = onToggle)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBChevron(expanded = expanded)
        Spacer(Modifier.width(8.dp))
        OneBText(label, style = OneBTheme.typography.bodyStrong, color = c.text, maxLines = 1)
    }
}

/**
 * Header with the same layout as the group header, with a fixed due title and subtitle. The caller
 * owns the expanded state and the toggle.
 */
@Composable
fun NoReplyHeader(expanded: Boolean, onToggle: () -> Unit) {
    val c = OneBTheme.colors
    val ix = rememberSource()
    Row(
        Modifier.fillMaxWidth()
            .height(OneBTheme.density.groupHeight)
            .background(c.bgCard.copy(alpha = 0.94f))
            .fluentClickable(ix, onClick = onToggle)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBChevron(expanded = expanded)
        Spacer(Modifier.width(8.dp))
        OneBText(stringResource(Res.string.pf2d_group_due), style = OneBTheme.typography.bodyStrong, color = c.text, maxLines = 1)
        Spacer(Modifier.width(12.dp))
        OneBText(stringResource(Res.string.pf2d_group_due_sub), style = OneBTheme.typography.body, color = c.text3, maxLines = 1)
    }
}

/** Bar for a sent item that is still waiting for a reply, or whose follow-up is due. */
@Composable
fun FollowBar(item: FollowUpItem, host: ReadingPaneHost) {
    val services = LocalServices.current
    // Without a follow-up service the bar is not drawn.
    val svc = FollowUps.service() ?: return
    val c = OneBTheme.colors
    val ty = OneBTheme.typography
    val scope = rememberCoroutineScope()
    val now = services.clock.instant()
    val zone = services.clock.zone
    val locale = Locale.getDefault()
    // Due state picks the tone (warning or accent), the icon, the texts and which buttons appear.
    val due = item.isDue(now)
    // Recipients in order: To first, then Cc.
    val recipients = item.sent.to + item.sent.cc
    // First name of a recipient, or the address when no name is known.
    val first = remember { { a: Address -> a.name?.takeIf { it.isNotBlank() }?.substringBefore(' ') ?: a.email } }
    val menuOpen = remember { mutableStateOf(false) }
    val chooseOpen = remember { mutableStateOf(false) }
    // Resolved during composition, so the coroutine lambdas below can use it without calling a
    // composable.
    val cancelled = stringResource(Res.string.pf2d_cancelled)

    val bg = if (due) c.warningTint else c.accentTint
    val stroke = if (due) c.warning.copy(alpha = 0.35f) else c.accentStroke
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp)
            .fluentShadow(OneBElevation.Sh2, c.isDark, 8.dp)
            .background(bg, OneBShapes.xl)
            .border(1.dp, stroke, OneBShapes.xl)
            .padding(start = 18.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            OneBIcon(
                icon = if (due) CalmIcons.Bell else CalmIcons.Hourglass,
                contentDescription = null,
                size = 18.dp,
                tint = if (due) c.warning else c.accentText,
                modifier = Modifier.padding(top = 2.dp),
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                if (due) {
                    // First name of the first recipient, or an empty string when there are no
                    // recipients.
                    val who = recipients.firstOrNull()?.let(first).orEmpty()
                    OneBText(stringResource(Res.string.pf2d_bar_due, who, FollowUps.span(item, zone)), style = ty.bodyStrong, color = c.text)
                    // Sent date as weekday, day and month name in the user's locale and the
                    // clock's zone.
                    val sentDay = DateTimeFormatter.ofPattern("EEEE d MMMM", locale).format(item.sent.date.atZone(zone))
                    // If the due date is today in the clock's zone, only the time is shown with
                    // the today_at string; otherwise the long date and time.
                    val whenLine = if (item.due.atZone(zone).toLocalDate() == now.atZone(zone).toLocalDate()) {
                        stringResource(Res.string.pf2d_today_at, DateTimeFormatter.ofPattern("HH:mm").format(item.due.atZone(zone)))
                    } else {
                        stringResource(Res.string.pf2d_on, FollowUps.longWhen(item.due, zone, locale))
                    }
                    OneBText(stringResource(Res.string.pf2d_bar_due_sub, sentDay, whenLine), style = ty.body, color = c.text3)
                } else {
                    OneBText(
                        stringResource(Res.string.pf2d_bar_waiting, FollowUps.longWhen(item.due, zone, locale)),
                        style = ty.bodyStrong, color = c.text,
                    )
                    // Distinct first names joined with the localised "and" separator, for example
                    // ["Ann", "Bo"] becomes Ann, separator, Bo. A single name selects the singular
                    // sub-line resource.
                    val names = recipients.map(first).distinct()
                    val joined = names.joinToString(stringResource(Res.string.pf2d_and))
                    val sub = if (names.size > 1) Res.string.pf2d_bar_waiting_sub else Res.string.pf2d_bar_waiting_sub1
                    OneBText(stringResource(sub, joined), style = ty.body, color = c.text3)
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (due) {
                        // Shown only when due. It opens a reply-all composition for the sent
                        // message inside its conversation.
                        OneBButton(text = stringResource(Res.string.pf2d_follow_up), icon = FluentIcons.arrowReply, style = OneBButtonStyle.Primary,
                            onClick = {
                                host.openCompose(
                                    ComposeRequest(
                                        mode = ComposeMode.REPLY_ALL,
                                        source = item.conversationId,
                                        message = item.sent.id,
                                    ),
                                )
                            })
                    }
                    // The Box anchors the menu directly below its button.
                    Box {
                        OneBButton(
                            text = stringResource(if (due) Res.string.pf2d_again else Res.string.pf2d_change),
                            icon = if (due) CalmIcons.Bell else FluentIcons.clock,
                            onClick = { menuOpen.value = true },
                        )
                        OneBMenu(expanded = menuOpen.value, onDismiss = { menuOpen.value = false }, anchor = MenuAnchor.Below(), minWidth = 380.dp,
                        ) {
                            // Picks in this menu act on the service right away, unlike the
                            // composer menu, which only edits a plan.
                            followBarMenu(svc, scope, item, host, cancelled, services, zone, locale, chooseOpen)
                        }
                    }
                    OneBButton(
                        text = stringResource(if (due) Res.string.pf2d_done else Res.string.pf2d_cancel),
                        icon = if (due) FluentIcons.checkmark else FluentIcons.dismiss,
                        onClick = {
                            scope.launch {
                                // Done and cancel both end the follow-up; the toast offers undo,
                                // which restores it at its previous due time. The text is loaded
                                // first, because ending the follow-up removes this bar and its scope.
                                val msg = if (due) getString(Res.string.pf2d_done_toast, item.sent.subject) else cancelled
                                svc.cancel(item.sent.id)
                                host.showToast(msg) { svc.set(item.sent.id, FollowUpPlan(null, item.due)) }
                            }
                        },
                    )
                }
            }
        }
    }
    // Exact-time picker opened by the menu's "choose" entry. The dialog starts at the time a 3-day
    // preset would give, and confirming goes through followBarPickTime, which closes it and sets
    // the new time.
    if (chooseOpen.value) {
        val chooseHeading = stringResource(Res.string.pf2d_menu_h)
        val chooseIcon = CalmIcons.Bell
        val chooseLabel = stringResource(Res.string.pf2d_remind_me)
        val chooseInitial = svc.dueFor(now, FollowUpPlan(days = 3))
        ProDateTimeDialog(
            title = chooseHeading, icon = chooseIcon, confirmLabel = chooseLabel,
            initial = chooseInitial, now = now, zone = zone,
            onDismiss = { chooseOpen.value = false },
            onConfirm = followBarPickTime(scope, chooseOpen, svc, item),
        )
    }
}

// ─── Thread-list row chip — vanishes when off ───

/** Compact reminder chip for a message row. */
@Composable
fun FollowRowChip(plan: MutableState<FollowUpPlan?>) {
    // Both gates must pass: a service exists and follow-ups are on. Otherwise the chip is not
    // drawn.
    val svc = FollowUps.service() ?: return
    if (!FollowUps.on()) return
    val c = OneBTheme.colors
    val t = OneBTheme.typography
    var open by remember { mutableStateOf(false) }
    val p = plan.value
    // An active chip uses the accent fill, border and text; an inactive one is transparent with
    // the normal stroke.
    val active = p != null
    // A 7-day span reads as "week"; otherwise the day count, defaulting to 3.
    val state = p?.let {
        if (it.days == 7) stringResource(Res.string.pf2d_week)
        else pluralStringResource(Res.plurals.pf2d_days, it.days ?: 3, it.days ?: 3)
    }
    Box {
        val src = rememberSource()
        // Remembered so the click handler stays the same lambda across recompositions.
        val onOpen = remember { { open = true } }
        Row(
            Modifier.height(34.dp)
                .clip(OneBShapes.m)
                .background(if (active) c.accentTint else Color.Transparent)
                .border(1.dp, if (active) c.accentStroke else c.stroke, OneBShapes.m)
                .fluentClickable(src, onClick = onOpen)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OneBIcon(CalmIcons.Bell, null, tint = if (active) c.accentText else c.text2, size = 14.dp)
            Spacer(Modifier.width(6.dp))
            // With a plan, the "on" string shows the delay text; without one, the plain chip
            // label.
            OneBText(
                if (state != null) stringResource(Res.string.pf2d_row_chip_on, state)
                else stringResource(Res.string.pf2d_row_chip),
                style = t.body, color = if (active) c.accentText else c.text, maxLines = 1,
            )
            Spacer(Modifier.width(4.dp))
            OneBIcon(FluentIcons.chevronDown, null, tint = c.text3, size = 12.dp)
        }
        val onDismiss = remember { { open = false } }
        // The menu opens below the chip, and a pick only updates the plan state passed in.
        OneBMenu(open, onDismiss, MenuAnchor.Below(), minWidth = 360.dp) {
            followRowChipMenu(svc, p, plan)
        }
    }
}

// One selectable recipient row of the reminder menu: a radio and its label,
// clickable across the full width.
@Composable
private fun RemindMenuWho(
    typo: OneBTypography,
    colors: OneBColors,
    text: String,
    on: Boolean,
    onClick: () -> Unit,
) {
    // Interaction source for the row's click feedback, remembered per row.
    val s = rememberSource()
    Row(
        Modifier
            .fillMaxWidth()
            .height(34.dp)
            .clip(OneBShapes.m)
            .fluentClickable(s, onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio only shows the selected state; the whole row handles the click.
        OneBRadio(selected = on)
        Spacer(Modifier.width(10.dp))
        OneBText(text, style = typo.body, color = colors.text, maxLines = 1)
    }
}

// First word of the display name, falling back to the e-mail address when the name is blank.
private fun followBarDisplayName(a: Address): String =
    (a.name?.takeIf { it.isNotBlank() } ?: a.email).substringBefore(' ')

/**
 * For each group, adds a header item keyed "g-" plus the label and, unless collapsed, one item per
 * row keyed by the sent message id. Keys must be unique across the whole list, so each sent
 * message may appear in only one row.
 */
private fun LazyListScope.waitingListGroups(
    groups: List<Pair<String, List<Pair<Conversation, FollowUpItem>>>>,
    closed: SnapshotStateMap<String, Boolean>,
    zone: ZoneId,
    now: Instant,
    todayFmt: String,
    locale: Locale,
    state: MainState,
    accountColors: Map<AccountId, Color>,
    own: Set<String>,
    actions: MailActions,
    settings: com.zaldera.mail.core.api.AppSettings,
    accounts: List<com.zaldera.mail.core.model.Account>,
) {
    for ((label, list) in groups) {
        // Read while building the list, so changing the closed map rebuilds the list content and
        // adds or removes that group's rows.
        val isClosed = closed[label] == true
        item(key = "g-$label") {
            // Keyed by label and current state, so the lambda always flips the value it was built
            // with.
            val onToggle = remember(label, isClosed) { { closed[label] = !isClosed } }
            WaitGroupHeader(label, !isClosed, onToggle)
        }
        if (!isClosed) items(list, key = { it.second.sent.id.value }) { (c, fu) ->
            waitingListItem(
                c = c, fu = fu, zone = zone, now = now, todayFmt = todayFmt, locale = locale, state = state,
                accountColors = accountColors, own = own, actions = actions, settings = settings, accounts = accounts
            )
        }
    }
}

/**
 * One row of the follow-up waiting list: the sent conversation with its due time, and a chip
 * with the auto-reply or when it was sent.
 */
@Composable
private fun waitingListItem(
    c: Conversation,
    fu: FollowUpItem,
    zone: ZoneId,
    now: Instant,
    todayFmt: String,
    locale: Locale,
    state: MainState,
    accountColors: Map<AccountId, Color>,
    own: Set<String>,
    actions: MailActions,
    settings: com.zaldera.mail.core.api.AppSettings,
    accounts: List<com.zaldera.mail.core.model.Account>,
) {
    val auto = fu.autoReply
    // Sent time in the clock's zone, used for the today check and the date text.
    val sentWhen = fu.sent.date.atZone(zone)
    // Calendar dates in zone: a message sent at 23:50 shows a weekday date at 00:10 the next day.
    val sentText = if (sentWhen.toLocalDate() == now.atZone(zone).toLocalDate()) {
        // todayFmt holds a NUL placeholder where the time goes.
        todayFmt.replace("\u0000", DateTimeFormatter.ofPattern("HH:mm").format(sentWhen))
    } else DateTimeFormatter.ofPattern("EEE d MMM", locale).format(sentWhen)
    // An auto-reply takes precedence: its preview replaces the sent-time chip.
    val chip = if (auto != null) RowChip(FluentIcons.info, stringResource(Res.string.pf2d_auto_chip, autoText(auto.preview)), RowChip.Tone.AUTO)
    else RowChip(FluentIcons.send, stringResource(Res.string.pf2d_sent_chip, sentText, FollowUps.span(fu, zone)), RowChip.Tone.TYPE)
    // Drawn as a sent-view row that is never open or removing. The time column is replaced by a
    // bell and the short due time. A click selects the row; a context click selects it and posts a
    // context-menu request at the pointer position converted to integers.
    ConversationRow(
        c,
        selected = state.selected == c.id,
        hideDivider = false,
        accountColor = accountColors[c.accountId],
        threaded = settings.conversations,
        open = false,
        sentView = true,
        own = own,
        myName = accounts.firstOrNull()?.defaultIdentity?.name,
        removing = false,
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
        timeOverride = CalmIcons.Bell to FollowUps.shortWhen(fu.due, now, zone, locale),
        rowChip = chip,
    )
}

/** Reminder menu of the follow-up bar; "choose" switches to picking an exact time. */
@Composable
private fun OneBMenuScope.followBarMenu(
    svc: FollowUpService, scope: CoroutineScope, item: FollowUpItem, host: ReadingPaneHost,
    cancelled: String, services: MailServices, zone: ZoneId, locale: Locale,
    choose: MutableState<Boolean>,
) {
    // Remembered on every captured value. A null pick cancels the follow-up and shows the
    // cancelled toast. Otherwise it sets the plan, then shows a toast with the due time recomputed
    // from the clock at that moment.
    val onPick = remember(scope, svc, item, host, cancelled, services, zone, locale) {
        { p: FollowUpPlan? ->
            scope.launch {
                if (p == null) {
                    // "No reminder" ends the follow-up.
                    svc.cancel(item.sent.id)
                    host.showToast(cancelled)
                } else {
                    svc.set(item.sent.id, p)
                    host.showToast(getString(Res.string.pf2d_set_toast, FollowUps.longWhen(svc.dueFor(services.clock.instant(), p), zone, locale)))
                }
            }
            // launch returns a Job, so Unit keeps the lambda's type as (FollowUpPlan?) -> Unit.
            Unit
        }
    }
    // Only flips the flag; FollowBar owns and draws the dialog.
    val onChoose = remember { { choose.value = true } }
    // Passes no current plan, no people and showWho off, so no preset is checked, there is no "no
    // reminder" entry and no recipient section.
    RemindMenuContent(svc, null, emptyList(), onPick, onChoose, false)
}

// Called with the exact time picked for the follow-up bar: closes the picker and schedules it.
private fun followBarPickTime(
    scope: CoroutineScope, choose: MutableState<Boolean>, svc: FollowUpService, item: FollowUpItem,
): (Instant) -> Unit = { at ->
    choose.value = false
    // Replaces any existing plan with one due exactly at the picked instant.
    scope.launch { svc.set(item.sent.id, FollowUpPlan(null, at)) }
}

/** Reminder menu of the row chip; a pick only updates [plan]. */
@Composable
private fun OneBMenuScope.followRowChipMenu(
    svc: FollowUpService, p: FollowUpPlan?, plan: MutableState<FollowUpPlan?>,
) {
    // Remembered per plan state. A pick, including null for "no reminder", is written straight to
    // it.
    val onPick = remember(plan) { { q: FollowUpPlan? -> plan.value = q } }
    val onChoose = remember { { } }
    // Passes the current plan, so its matching preset is checked and the "no reminder" entry
    // appears. There is no recipient section.
    RemindMenuContent(svc, p, emptyList(), onPick, onChoose, false)
}
