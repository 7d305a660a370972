package com.zaldera.mail.ui.calm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.api.ScreenDecision
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBSegmented
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.panelShadow
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.ProUpsellCard
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.reader.richText
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2_f_screener
import com.zaldera.mail.ui.resources.pf2a_empty_foot
import com.zaldera.mail.ui.resources.pf2a_head
import com.zaldera.mail.ui.resources.pf2a_k_move
import com.zaldera.mail.ui.resources.pf2a_k_no
import com.zaldera.mail.ui.resources.pf2a_k_preview
import com.zaldera.mail.ui.resources.pf2a_k_yes
import com.zaldera.mail.ui.resources.pf2a_let_in
import com.zaldera.mail.ui.resources.pf2a_n_codes
import com.zaldera.mail.ui.resources.pf2a_not_held
import com.zaldera.mail.ui.resources.pf2a_screen_out
import com.zaldera.mail.ui.resources.pf2a_tab_approved
import com.zaldera.mail.ui.resources.pf2a_tab_out
import com.zaldera.mail.ui.resources.pf2a_tab_waiting
import com.zaldera.mail.ui.settings.SettingsSection
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

// Screener screen: a pro upsell when the screener is unavailable, otherwise the
// waiting, out and approved tabs with a footer summary and keyboard hints.
@Composable
private fun ScreenerView(state: MainState, modifier: Modifier) {
    val services = LocalServices.current
    val colors = OneBTheme.colors
    val typo = OneBTheme.typography
    // Clipping after the background keeps child content inside the same xl corners in both
    // branches.
    val surface = modifier.panelShadow(colors.isDark).background(colors.bgCard, OneBShapes.xl).clip(OneBShapes.xl)
    val svc = services.pro?.inbox?.screener
    // Without a screener service or the pro feature, only the upsell is shown and no screener
    // flows are collected.
    if (svc == null || !proAllowed(ProFeature.SCREENER)) {
        Box(modifier = surface, contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .widthIn(max = 500.dp)
                    .border(1.dp, colors.strokeSubtle, OneBShapes.xxl)
                    .padding(14.dp),
            ) {
                ProUpsellCard(
                    feature = ProFeature.SCREENER,
                    onCompare = remember(state) { { state.setSettingsSection(SettingsSection.PRO) } },
                    onViewInbox = remember(state) { { state.open(MailboxSelector.Unified(FolderRole.INBOX)) } },
                )
            }
        }
        return
    }
    val waiting by svc.waiting.collectAsState()
    val passed by svc.passed.collectAsState()
    // The out and approved tabs read the sender store, split by screen decision.
    val senderEntries by (services.pro?.inbox?.senders?.entries ?: MutableStateFlow(emptyList())).collectAsState()
    // Starts on the waiting tab; the choice lasts across recompositions but not when this view
    // leaves composition.
    var tab by remember { mutableStateOf(ScrTab.WAITING) }
    // Newest decision first; the approved list below uses the same ordering.
    val out = senderEntries.filter { it.screen == ScreenDecision.BLOCKED }.sortedByDescending { it.decidedAt }
    val approved = senderEntries.filter { it.screen == ScreenDecision.APPROVED }.sortedByDescending { it.decidedAt }

    // No bottom padding here, because the footer row supplies its own vertical padding.
    Column(modifier = surface.padding(start = 22.dp, top = 20.dp, end = 22.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Header row: title + copy (flex) · segmented tabs.
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalAlignment = Alignment.Bottom) {
            Column(modifier = Modifier.weight(1f).padding(end = 16.dp)) {
                OneBText(text = stringResource(Res.string.pf2_f_screener), maxLines = 1, style = typo.title2, color = colors.text)
                Spacer(modifier = Modifier.height(4.dp))
                OneBText(text = richText(stringResource(Res.string.pf2a_head)), modifier = Modifier.widthIn(max = 700.dp), style = typo.body, color = colors.text3)
            }
            // Labels must stay in ScrTab declaration order, because selection maps to tab.ordinal
            // and back through ScrTab.entries[i]; a reordered list would pick the wrong tab.
            OneBSegmented(
                items = listOf(
                    stringResource(Res.string.pf2a_tab_waiting, waiting.size),
                    stringResource(Res.string.pf2a_tab_out, out.size),
                    stringResource(Res.string.pf2a_tab_approved, approved.size),
                ),
                selected = tab.ordinal,
                onSelect = remember { { i: Int -> tab = ScrTab.entries[i] } },
                height = 34.dp,
            )
        }

        // The active tab list.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when (tab) {
                // An empty waiting list shows the empty state, whose action switches to the out
                // tab.
                ScrTab.WAITING -> if (waiting.isEmpty()) ScreenerEmpty(state, remember { { tab = ScrTab.OUT } }) else WaitingList(state, svc, waiting)
                // Letting a pattern in passes true and screening out passes false; the suspend
                // lambdas are remembered per service.
                ScrTab.OUT -> DecisionList(out.map { it.pattern to it.decidedAt }, stringResource(Res.string.pf2a_let_in), remember<suspend (String) -> Unit>(svc) { { p -> svc.change(p, true) } })
                ScrTab.APPROVED -> DecisionList(approved.map { it.pattern to it.decidedAt }, stringResource(Res.string.pf2a_screen_out), remember<suspend (String) -> Unit>(svc) { { p -> svc.change(p, false) } })
            }
        }

        // Footer: sender summary + keyboard hints.
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            val held = passed
            // Info icon when nothing is waiting, lock alert otherwise.
            OneBIcon(
                name = if (waiting.isEmpty()) FluentIcons.info else CalmIcons.LockAlert,
                size = 14.dp,
                tint = colors.text3,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(8.dp))
            OneBText(
                text = richText(
                    if (waiting.isEmpty()) {
                        stringResource(Res.string.pf2a_empty_foot)
                    } else if (held.isEmpty()) {
                        stringResource(Res.string.pf2a_empty_foot)
                    } else {
                        // Summed over every passed entry, so entries holding 2 and 3 message ids
                        // give n = 5, while the named sender is only the first entry.
                        val n = held.sumOf { it.messageIds.size }
                        // Falls back to the email when the first entry has no name.
                        val name1 = held.first().let { it.name ?: it.email }
                        stringResource(Res.string.pf2a_not_held, pluralStringResource(Res.plurals.pf2a_n_codes, n, n), name1)
                    },
                ),
                modifier = Modifier.weight(1f),
                style = typo.caption,
                color = colors.text3,
            )
            // Keyboard hints apply only to the waiting list, so they are hidden on other tabs or
            // when nothing is waiting.
            if (tab == ScrTab.WAITING && waiting.isNotEmpty()) {
                KeyHint("Y", stringResource(Res.string.pf2a_k_yes))
                KeyHint("N", stringResource(Res.string.pf2a_k_no))
                KeyHint("↑ ↓", stringResource(Res.string.pf2a_k_move))
                KeyHint("Space", stringResource(Res.string.pf2a_k_preview))
            }
        }
    }
}
