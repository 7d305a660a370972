/*
 * SpecialList draws a card listing scheduled or snoozed conversations. It reads accounts and
 * settings from the services, builds display rows in a producer coroutine and writes the visible
 * conversations back into MainState after each composition. It then sorts the rows, groups them by
 * due time and passes the groups to specialListItems, which adds collapsible group headers and
 * rows to a LazyColumn. Check state lives in MainState, while collapse and scroll state are
 * remembered per view.
 */
package com.zaldera.mail.ui.main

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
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
import com.zaldera.mail.ui.localServices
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
    val services = localServices.current
    val c = OneBTheme.colors
    val t = OneBTheme.typography
    // The clock is read once per composition, so the day, next week and later groups and the
    // snoozed rows all use the same instant, which changes only when the list recomposes.
    val locale = Locale.getDefault()
    val zone = services.clock.zone
    val now = services.clock.instant()

    val accounts by services.accounts.accounts.collectAsState()
    val settings by services.settings.values.collectAsState()
    val sched = scheduledItems()
    val snz = snoozedItems()

    // The rows start as an empty list, and the producer restarts whenever sched, snz or view
    // changes, so until it finishes both the header count and the list show zero rows.
    val rows by produceState<List<SpecialRow>>(emptyList(), sched, snz, view) {
        value = if (view == SpecialView.SCHEDULED) sched.map { scheduledRow(services, it) }
        else snz.map { snoozedRow(services, it) }
    }
    // SideEffect runs after each successful composition, so visibleRows always matches the rows
    // just drawn, including the empty list shown before the producer has run.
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
                    typography = t.title3,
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
                    if (view == SpecialView.SCHEDULED) FluentIcons.desktop else ProIcons.snooze,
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
                    typography = t.caption,
                    color = c.text3,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                // rows.size is passed twice: the first copy picks the plural form and the second
                // fills the number into the text.
                OneBText(
                    text = if (view == SpecialView.SCHEDULED)
                        pluralStringResource(Res.plurals.pf1_sched_waiting, rows.size, rows.size)
                    else pluralStringResource(Res.plurals.pf1_snz_count, rows.size, rows.size),
                    typography = t.caption,
                    color = c.text3,
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.strokeSubtle))

        // Rows sorted by time and grouped into a day, next week or later
        val nextWeekLabel = stringResource(Res.string.pf1_group_next_week)
        val laterLabel = stringResource(Res.string.pf1_group_later)
        // groupBy keeps groups in the order their first row appears, so sorting first puts the
        // groups in time order and keeps each group's rows in ascending order. For example, rows
        // due tomorrow at 17:00, next week, and tomorrow at 9:00 become one day group holding 9:00
        // then 17:00, followed by the next week group. Two DAY rows whose longDay text is the same
        // share one group.
        val groups = rows.sortedBy { it.at }.groupBy { r ->
            when (ProTime.bucket(r.at, now, zone)) {
                ProTime.Bucket.DAY -> ProTime.longDay(r.at, zone, locale)
                ProTime.Bucket.NEXT_WEEK -> nextWeekLabel
                ProTime.Bucket.LATER -> laterLabel
            }
        }.toList()
        // Each account's color comes from the theme by the ordinal of its color value. The map is
        // rebuilt when the accounts or the theme colors change.
        val accountColorById = remember(accounts, c) {
            accounts.associate { it.id to c.account(it.color.ordinal) }
        }
        // Both the identity addresses and each account's main address are lowercased with
        // Locale.ROOT, so the check against the sender's address does not depend on the device's
        // locale rules.
        val ownAddrs = remember(accounts) {
            accounts.flatMap { a ->
                a.identities.map { it.email.lowercase(Locale.ROOT) } + a.email.lowercase(Locale.ROOT)
            }.toSet()
        }
        // The map is keyed by group label and a missing entry means the group is open. Because it
        // is remembered per view, switching views expands every group again.
        val collapsed = remember(view) { mutableStateMapOf<String, Boolean>() }
        // A new LazyListState is made for each view, so switching between scheduled and snoozed
        // starts the list at the top.
        val listState = remember(view) { LazyListState() }

        // weight(1f) gives the list the height left under the header, and the scrollbar is drawn
        // over the list's end edge.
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
            OneBVerticalScrollbar(rememberScrollbarAdapter(listState), true, Modifier.align(Alignment.CenterEnd))
        }
    }
}

/**
 * specialListItems adds one header item per group and, for an open group, one item per row. The
 * row composable depends on the view, and all check, open, wake and dismiss events go through
 * MainState and MailActions by conversation id.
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
    settings: Map<String, Any?>,
    accounts: List<Account>,
) {
    for ((label, groupRows) in groups) {
        // Only an explicit true value collapses a group. The header callback stores the current
        // open value: tapping an open group stores true and closes it, while tapping a closed
        // group stores false and opens it.
        val open = collapsed[label] != true
        // groupBy makes labels unique, so header keys are unique too, and the "sg:" prefix keeps
        // them apart from row keys.
        item(key = "sg:$label") {
            SpecialGroupHeader(label, groupRows.size, open) { collapsed[label] = open }
        }
        // A collapsed group still shows its header with the full row count, but none of its rows.
        if (!open) continue
        for (r in groupRows) {
            // Scheduled rows are keyed by their item id, since several may share one conversation;
            // other rows use the conversation id, which must appear only once across all groups.
            item(key = r.scheduled?.let { "sched:${it.id}" } ?: r.conversation.id.value) {
                when (view) {
                    SpecialView.SCHEDULED -> ScheduledRow(
                        item = r,
                        accountColor = r.conversation.accountId.let { accountColorById[it] } ?: OneBTheme.colors.accent,
                        own = r.from.address.lowercase(Locale.ROOT) in ownAddrs,
                        checked = state.isChecked(r.conversation.id),
                        onToggle = { state.toggle(r.conversation.id) },
                        onClick = { actions.openSpecial(r.conversation.id, view) },
                    )
                    // Snoozed rows also get the shared now, zone and locale values, plus wake and
                    // dismiss callbacks that act on the conversation rather than on a single
                    // scheduled item.
                    SpecialView.SNOOZED -> SnoozedRow(
                        item = r,
                        now = now,
                        zone = zone,
                        locale = locale,
                        accountColor = r.conversation.accountId.let { accountColorById[it] } ?: OneBTheme.colors.accent,
                        checked = state.isChecked(r.conversation.id),
                        onToggle = { state.toggle(r.conversation.id) },
                        onClick = { actions.openSpecial(r.conversation.id, view) },
                        onWake = { actions.wakeSnoozed(r.conversation.id) },
                        onDismiss = { actions.dismissSnoozed(r.conversation.id) },
                    )
                }
            }
        }
    }
}
