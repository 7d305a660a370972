package com.zaldera.mail.ui.calm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter2
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBVerticalScrollbar
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.panelShadow
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_list_select
import com.zaldera.mail.ui.resources.pf2d_empty
import com.zaldera.mail.ui.resources.pf2d_empty_sub
import com.zaldera.mail.ui.resources.pf2d_group_due
import com.zaldera.mail.ui.resources.pf2d_group_later
import com.zaldera.mail.ui.resources.pf2d_group_soon
import com.zaldera.mail.ui.resources.pf2d_n_waiting
import com.zaldera.mail.ui.resources.pf2d_today
import com.zaldera.mail.ui.resources.pf2d_waiting
import com.zaldera.mail.ui.resources.pf2d_waiting_sub
import java.time.Duration
import java.util.Locale
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

// The follow-up screen: a header with the selection, filter and sort buttons, then either
// an empty-state message or the grouped, scrollable list of waiting conversations.
@Composable
fun WaitingList(state: MainState, actions: MailActions, modifier: Modifier) {
    val s = LocalServices.current
    val colors = OneBTheme.colors
    val type = OneBTheme.typography
    val items = FollowUps.items()
    val accounts by s.accounts.accounts.collectAsState()
    val settings by s.settings.values.collectAsState()
    val sentFlow = remember {
        // Created once per composition with no keys, and capped at 2000 sent conversations. A
        // follow-up whose conversation falls outside that window gets no row.
        s.store.conversations(ConversationQuery(MailboxSelector.Unified(FolderRole.SENT)), 2000)
    }
    // Starts as null, not empty, so the check below can tell "not loaded yet" from "loaded and
    // nothing matched".
    val sent by sentFlow.collectAsState(null)
    val sentMap = remember(sent) { sent.orEmpty().associateBy { it.id } }
    // One instant is read per composition, so every row is grouped against the same moment.
    val now = s.clock.instant()
    val zone = s.clock.zone
    val locale = Locale.getDefault()
    // Keeps the order of items and drops any item with no matching sent conversation. The header
    // count uses items.size, so it can be higher than the number of rows shown.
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

        // The empty message waits for the first emission. While sent is null, rows is empty and
        // the list branch shows no groups, so the message never flashes during loading.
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
            val grouped = rows.groupBy { (_, item) ->
                when {
                    // Checked first, so a due item never lands in the soon or later groups.
                    item.isDue(now) -> dueLabel
                    // toDays() truncates. 2 days 23 hours gives 2, which is soon. Exactly 3 days
                    // gives 3, which is later.
                    Duration.between(now, item.due).toDays() < 3 -> soonLabel
                    else -> laterLabel
                }
            }
            // groupBy orders groups by first appearance, so they are re-sorted into due, soon,
            // later. A group with no rows does not appear at all.
            val groups = grouped.toList().sortedBy { (k, _) ->
                listOf(dueLabel, soonLabel, laterLabel).indexOf(k)
            }
            // Lowercased so address matching ignores case. Each account adds its identity
            // addresses plus its own address.
            val ownEmails = remember(accounts) {
                accounts.flatMap { a ->
                    a.identities.map { it.email.lowercase() } + a.email.lowercase()
                }.toSet()
            }
            // Keyed on colors as well, so a theme change recomputes the account tints.
            val accountColors = remember(accounts, colors) {
                accounts.associate { acc -> acc.id to colors.account(acc.color.ordinal) }
            }
            // Kept across recompositions only. A plain remember resets it when this branch leaves
            // the composition.
            val closed = remember { mutableStateMapOf<String, Boolean>() }
            // A single state is shared by the list and the scrollbar so they stay in step.
            val listState = remember { LazyListState() }
            // Formatted with a NUL character as the argument, so the string holds that character
            // where the argument would go instead of a real value.
            val todayStr = stringResource(Res.string.pf2d_today, "\u0000")
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                LazyColumn(Modifier.fillMaxWidth(), listState) {
                    waitingListContent(groups, closed, zone, now, todayStr, locale, state,
                        accountColors, ownEmails, actions, settings, accounts, this)
                }
                OneBVerticalScrollbar(
                    rememberScrollbarAdapter2(listState),
                    true,
                    Modifier.align(Alignment.CenterEnd),
                )
            }
        }
    }
}
