/*
 * Builds the inbox screener UI: a sidebar entry, a status row and a strip that summarize senders
 * awaiting a decision, the full screener panel with waiting, out and approved tabs, and a
 * first-run setup dialog. The screener views get the screener service from LocalServices and gate
 * themselves on proAllowed(ProFeature.SCREENER), and most also check the inboxPro.screener
 * setting. Waiting senders arrive as a StateFlow collected into composition. A decision from a row
 * click or a key press goes through waitingListDecide. It marks the row as leaving and waits for
 * the exit animation. Then it calls approve or reject, moves the selection to a neighbour and
 * shows a toast with undo. The sidebar item and the rest of the app share the flags
 * CalmUi.openScreener and CalmUi.setupOpen. Setup calls activate on the service before it writes
 * the settings.
 */
package com.zaldera.mail.ui.calm

import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.designsystem.OneBDropdownButton
import com.zaldera.mail.designsystem.OneBMenuLabel
import com.zaldera.mail.designsystem.OneBMenuSeparator
import androidx.compose.animation.core.FastOutLinearInEasing
import com.zaldera.mail.ui.resources.pf2a_let_in_to
import com.zaldera.mail.ui.resources.pf2a_only_account
import com.zaldera.mail.ui.resources.pf2a_setup_title
import com.zaldera.mail.ui.resources.pf2a_setup_lead
import com.zaldera.mail.ui.resources.pf2a_setup_already
import com.zaldera.mail.ui.resources.pf2a_setup_senders
import com.zaldera.mail.ui.resources.pf2a_setup_written
import com.zaldera.mail.ui.resources.pf2a_setup_written_sub
import com.zaldera.mail.ui.resources.pf2a_setup_recent
import com.zaldera.mail.ui.resources.pf2a_setup_recent_sub
import com.zaldera.mail.ui.resources.pf2a_setup_domain
import com.zaldera.mail.ui.resources.pf2a_setup_always
import com.zaldera.mail.ui.resources.pf2a_setup_when
import com.zaldera.mail.ui.resources.pf2a_setup_out
import com.zaldera.mail.ui.resources.pf2a_setup_how
import com.zaldera.mail.ui.resources.pf2a_cancel
import com.zaldera.mail.ui.resources.pf2a_turn_on
import com.zaldera.mail.ui.resources.pf2_set_out_folder
import com.zaldera.mail.ui.resources.pf2_set_out_junk
import com.zaldera.mail.ui.resources.pf2_set_out_trash
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.api.ScreenerSender
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.SpecialView
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2_f_screener
import com.zaldera.mail.ui.resources.pf2_in_a_row
import com.zaldera.mail.ui.resources.pf2_pile_aside
import com.zaldera.mail.ui.resources.pf2_pile_later
import com.zaldera.mail.ui.resources.pf2d_waiting
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBNavItem
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.ui.common.ProBadge
import com.zaldera.mail.ui.common.ProUpsellMenu
import com.zaldera.mail.ui.common.proBadgeVisible
import com.zaldera.mail.ui.settings.SettingsSection
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.resources.pf2a_status
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.pluralStringResource
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.ui.resources.pf2a_and_more
import com.zaldera.mail.ui.resources.pf2a_review
import com.zaldera.mail.ui.resources.pf2a_strip_sub
import com.zaldera.mail.ui.resources.pf2a_strip_title
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import com.zaldera.mail.core.api.ScreenDecision
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.designsystem.OneBSegmented
import com.zaldera.mail.designsystem.panelShadow
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.ProUpsellCard
import com.zaldera.mail.ui.reader.richText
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
import kotlinx.coroutines.flow.MutableStateFlow
import com.zaldera.mail.designsystem.OneBKbd
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.zaldera.mail.core.api.ScreenerService
import kotlinx.coroutines.launch
import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldera.mail.core.classify.TrayReason
import com.zaldera.mail.core.model.ReceiptKind
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.ui.resources.pf2a_why_auto
import com.zaldera.mail.ui.resources.pf2a_why_bank
import com.zaldera.mail.ui.resources.pf2a_why_bill
import com.zaldera.mail.ui.resources.pf2a_why_booking
import com.zaldera.mail.ui.resources.pf2a_why_list
import com.zaldera.mail.ui.resources.pf2a_why_mentions
import com.zaldera.mail.ui.resources.pf2a_why_order
import com.zaldera.mail.ui.resources.pf2a_why_person
import com.zaldera.mail.ui.resources.pf2a_why_security
import com.zaldera.mail.ui.resources.pf2a_why_shipping
import androidx.compose.ui.graphics.Color
import com.zaldera.mail.core.classify.PublicDomains
import com.zaldera.mail.core.classify.TrayClassifier
import com.zaldera.mail.designsystem.OneBAvatar
import com.zaldera.mail.ui.LocalDateFormats
import com.zaldera.mail.ui.resources.pf2_no
import com.zaldera.mail.ui.resources.pf2a_decide_for
import com.zaldera.mail.ui.resources.pf2a_everyone_at
import com.zaldera.mail.ui.resources.pf2a_preview_note
import com.zaldera.mail.ui.resources.pf2a_this_list
import com.zaldera.mail.ui.resources.pf2a_to_account
import kotlin.collections.buildList
import androidx.compose.foundation.layout.fillMaxHeight
import com.zaldera.mail.designsystem.OneBElevation
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.fluentShadow
import com.zaldera.mail.ui.resources.pf2_yes
import com.zaldera.mail.ui.resources.pf2a_none
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.ui.resources.pf2a_back_inbox
import com.zaldera.mail.ui.resources.pf2a_empty_text
import com.zaldera.mail.ui.resources.pf2a_empty_title
import com.zaldera.mail.ui.resources.pf2a_see_out
import androidx.compose.foundation.Canvas
import com.zaldera.mail.core.api.ScreenerSeed
import com.zaldera.mail.ui.common.HostedDialog
import com.zaldera.mail.designsystem.OneBCheckbox
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.ScreenerScope
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.ui.resources.pf2a_toast_no
import com.zaldera.mail.ui.resources.pf2a_toast_yes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import org.jetbrains.compose.resources.getString
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.zaldera.mail.core.api.ScreenedOutTarget
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.ui.resources.pf2a_setup_no_remind
import com.zaldera.mail.ui.resources.pf2a_setup_remind
import androidx.compose.foundation.lazy.LazyListScope
import com.zaldera.mail.designsystem.OneBTypography
import com.zaldera.mail.ui.common.ProTime
import com.zaldera.mail.ui.resources.pf2a_decided
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/** Screener is "on" when the user enabled it in settings, the Pro module
 * is present, and that feature is unlocked. */
@Composable
fun screenerOn(): Boolean {
    val services = LocalServices.current
    // The elvis return gives false as soon as the service chain is absent, before the settings
    // flow is read.
    val screener = services.pro?.inbox?.screener ?: return false
    // Collecting the settings as state makes every caller recompose when the screener flag or
    // anything else in settings changes.
    val settings by services.settings.values.collectAsState()
    // Both conditions must hold. For example, Pro allowed with the setting off gives false, and
    // the setting on with the feature locked also gives false.
    return proAllowed(ProFeature.SCREENER) && settings.inboxPro.screener
}

/**
 * A shared flow that never receives a value here, so screenerWaiting always has something to
 * collect. Without a service it yields an empty list instead of null.
 */
private val EMPTY_SENDERS = kotlinx.coroutines.flow.MutableStateFlow<List<ScreenerSender>>(emptyList())

/** Senders currently waiting for a decision (the screener's view). */
@Composable
fun screenerWaiting(): List<ScreenerSender> {
    val screener = LocalServices.current.pro?.inbox?.screener
    // This checks neither the settings flag nor the Pro gate. ScreenerStatus and ScreenerStrip
    // test screenerOn separately before they use the list.
    val flow = screener?.waiting ?: EMPTY_SENDERS
    val list by flow.collectAsState()
    return list
}

/**
 * Maps a calm special view to its heading. A null view or any other view gives null, so the caller
 * keeps its own title.
 */
@Composable
fun calmTitle(v: SpecialView?): String? = when (v) {
    SpecialView.SCREENER -> stringResource(Res.string.pf2_f_screener)
    SpecialView.LATER -> stringResource(Res.string.pf2_pile_later)
    SpecialView.ASIDE -> stringResource(Res.string.pf2_pile_aside)
    SpecialView.IN_A_ROW -> stringResource(Res.string.pf2_in_a_row)
    SpecialView.WAITING -> stringResource(Res.string.pf2d_waiting)
    else -> null
}

/** Full-screen (non-list) bodies for the calm views. */
@Composable
fun CalmFullView(
    state: MainState,
    actions: com.zaldera.mail.ui.main.MailActions,
    modifier: Modifier,
) {
    // Only the screener and in-a-row views have full-screen bodies. Any other special view gets an
    // empty Box that still applies the modifier, so the space it was given stays occupied.
    when (state.special) {
        SpecialView.SCREENER -> ScreenerView(state, modifier)
        SpecialView.IN_A_ROW -> InARowView(state, actions, modifier)
        else -> Box(modifier)
    }
}

// ── Sidebar entry with the waiting badge ─────────────────────────────────────

/** "Screener" row in the sidebar, with a count when addresses await a decision. */
@Composable
fun ScreenerNavItem(state: MainState) {
    val services = LocalServices.current
    // Without a screener service the whole sidebar entry is left out, including the upsell and the
    // setup dialog hosted below.
    services.pro?.inbox?.screener ?: return
    // allowed decides what a click does: open the view, or open the upsell. configured also needs
    // the setting, and only configured drives the count badge and the stronger label colour.
    val allowed = proAllowed(ProFeature.SCREENER)
    val settings by services.settings.values.collectAsState()
    val configured = allowed && settings.inboxPro.screener
    // The waiting count is collected even when the screener is not configured. It is only
    // displayed when configured is true.
    val waiting = screenerWaiting().size
    // Upsell explaining the gate on non-Pro.
    val upsell = remember { mutableStateOf(false) }
    // Screenshot-only: open the Pro upsell on the pitch page so it can be captured.
    LaunchedEffect(Unit) {
        if (System.getProperty("onebmail.shotPro") == "screener-upsell") {
            delay(900)
            upsell.value = true
        }
    }
    // A pending request to open the screener selects the view.
    val request = CalmUi.openScreener
    // The flag is read again inside the effect and cleared before openSpecial, so each request
    // opens the view once. The restart caused by the flag going back to false finds it false and
    // does nothing.
    LaunchedEffect(request) { if (CalmUi.openScreener) { CalmUi.openScreener = false; state.openSpecial(SpecialView.SCREENER) } }
    // Clears the setup dialog flag when the item leaves the composition.
    DisposableEffect(Unit) { onDispose { CalmUi.setupOpen = false } }
    // The Box lets the Pro badge, the count circle and the upsell menu overlay the nav item.
    // endPadding keeps the label text away from the end area where they are drawn.
    Box {
        OneBNavItem(
            label = stringResource(Res.string.pf2_f_screener),
            icon = CalmIcons.Screener,
            selected = state.special == SpecialView.SCREENER && state.search == null,
            onClick = {
                if (allowed) state.openSpecial(SpecialView.SCREENER) else upsell.value = true
            },
            endPadding = 28.dp,
            labelColor = if (configured && waiting > 0) OneBTheme.colors.text else null,
        )
        // Non-Pro locked badge.
        if (!allowed && proBadgeVisible(ProFeature.SCREENER)) {
            // Shown only to users without the feature, and only when proBadgeVisible agrees. It
            // takes the same end position as the count circle.
            ProBadge(Modifier.align(Alignment.CenterEnd).padding(end = 14.dp))
        }
        // The count appears only while the screener is on and addresses are waiting.
        if (configured && waiting > 0) {
            // configured implies allowed, so this count and the locked badge above never show
            // together. For example, 3 waiting senders with the screener on draw "3" in a 22.dp
            // accent circle.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 14.dp)
                    .size(22.dp)
                    .background(OneBTheme.colors.accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                OneBText(
                    waiting.toString(),
                    style = OneBTheme.typography.captionSmall.copy(fontWeight = FontWeight.Bold),
                    color = OneBTheme.colors.onAccent,
                    maxLines = 1,
                )
            }
        }
        // Pro pitch for the screener, anchored below the item.
        if (!allowed) {
            // Composed only for users without access. It opens when upsell becomes true, from a
            // click or the screenshot property, and See Pro switches the settings section to PRO.
            ProUpsellMenu(
                expanded = upsell.value,
                feature = ProFeature.SCREENER,
                onDismiss = { upsell.value = false },
                onSeePro = { state.settingsSection = SettingsSection.PRO },
                anchor = MenuAnchor.Below(4.dp),
            )
        }
    }
    // Setup dialog, shown while requested and allowed.
    if (CalmUi.setupOpen && allowed) ScreenerSetupDialog { CalmUi.setupOpen = false }
}

// Screener status row: shown only while the screener is on and senders are waiting,
// opens the screener view when tapped.
@Composable
fun ScreenerStatus(state: MainState) {
    // Returns before any layout when the screener is off, so the row takes no space at all.
    if (!screenerOn()) return
    val n = screenerWaiting().size
    // An empty waiting list also hides the row. It appears only while at least one sender is
    // waiting.
    if (n == 0) return
    val colors = OneBTheme.colors
    val source = rememberSource()
    // Keyed on state, so the click lambda keeps its identity across recompositions and only
    // changes when a different MainState is passed.
    val onClick = remember(state) { { state.openSpecial(SpecialView.SCREENER) } }
    Row(
        modifier = Modifier.fluentClickable(source, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(
            CalmIcons.Screener,
            null,
            size = 14.dp,
            tint = colors.accentText,
        )
        Spacer(Modifier.width(6.dp))
        // n is passed twice: once to choose the plural form and once as the format argument. For
        // example, 1 and 4 waiting senders select different plural forms, each showing its number.
        OneBText(
            pluralStringResource(
                Res.plurals.pf2a_status,
                n,
                n,
            ),
            style =
                OneBTheme.typography.caption,
            color = colors.accentText,
            maxLines = 1,
        )
    }
}

/**
 * A banner that names the waiting senders and offers a Review button. Like ScreenerStatus, it
 * renders nothing when the screener is off or no sender is waiting.
 */
@Composable
fun ScreenerStrip(state: MainState) {
    if (!screenerOn()) return
    val waiting = screenerWaiting()
    if (waiting.isEmpty()) return
    val colors = OneBTheme.colors
    // A sender without a display name is listed by its address.
    val names = waiting.map { it.name ?: it.email }
    val who = when {
        // Two names or fewer are joined directly. With more, the first two go into the and-more
        // plural together with the remainder. For example, five senders give "A, B" plus 3, and
        // that 3 also picks the plural form.
        names.size <= 2 -> names.joinToString(", ")
        else -> pluralStringResource(
            Res.plurals.pf2a_and_more,
            names.size - 2,
            names.take(2).joinToString(", "),
            names.size - 2,
        )
    }
    // The title counts every waiting sender, not just the two that are named.
    val title = pluralStringResource(Res.plurals.pf2a_strip_title, waiting.size, waiting.size)
    val subTitle = stringResource(Res.string.pf2a_strip_sub, who)
    val reviewTxt = stringResource(Res.string.pf2a_review)
    // Review opens the Screener special view.
    val openScreener = remember(state) { { state.openSpecial(SpecialView.SCREENER) } }
    // Modifiers apply in order. The first padding is an outer margin outside the tinted rounded
    // background and border, and the last padding is the inner spacing around the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 10.dp, top = 8.dp, bottom = 2.dp)
            .background(colors.accentTint, OneBShapes.l)
            .border(1.dp, colors.accentStroke, OneBShapes.l)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(36.dp).background(colors.accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            OneBIcon(
                icon = CalmIcons.Screener,
                contentDescription = null,
                size = 20.dp,
                tint = colors.onAccent,
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all width left after the icon, the spacers and the
        // button, so long titles are cut off instead of pushing the Review button out.
        Column(modifier = Modifier.weight(1f)) {
            OneBText(
                text = title,
                style = OneBTheme.typography.bodyStrong,
                color = colors.text,
                maxLines = 1,
            )
            OneBText(
                text = subTitle,
                style = OneBTheme.typography.caption,
                color = colors.text2,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(8.dp))
        OneBButton(text = reviewTxt, onClick = openScreener)
    }
}

// Screener screen: a pro upsell when the screener is unavailable, otherwise the
// waiting, out and approved tabs with a footer summary and keyboard hints.
@Composable
private fun ScreenerView(state: MainState, modifier: Modifier) {
    val services = LocalServices.current
    val colors = OneBTheme.colors
    val typo = OneBTheme.typography
    // The shadow is drawn first, then the card background, then the clip, so children drawn inside
    // the panel are cut to the xl rounded shape.
    val surface = modifier.panelShadow(colors.isDark).background(colors.bgCard, OneBShapes.xl).clip(OneBShapes.xl)
    val svc = services.pro?.inbox?.screener
    // With no service or a locked feature, the panel shows a centred upsell card and returns
    // before any screener flow is collected.
    if (svc == null || !proAllowed(ProFeature.SCREENER)) {
        Box(modifier = surface, contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .widthIn(max = 500.dp)
                    .border(1.dp, colors.strokeSubtle, OneBShapes.xxl)
                    .padding(14.dp),
            ) {
                // See Pro opens the PRO settings section, and Not now opens the unified inbox.
                // Both lambdas are remembered per state.
                ProUpsellCard(
                    feature = ProFeature.SCREENER,
                    onSeePro = remember(state) { { state.settingsSection = SettingsSection.PRO } },
                    onNotNow = remember(state) { { state.open(MailboxSelector.Unified(FolderRole.INBOX)) } },
                )
            }
        }
        return
    }
    // waiting drives the first tab and the key hints. passed feeds the footer summary of held
    // mail.
    val waiting by svc.waiting.collectAsState()
    val passed by svc.passed.collectAsState()
    // The out and approved tabs read the sender store, split by screen decision.
    val senderEntries by (services.pro?.inbox?.senders?.entries ?: MutableStateFlow(emptyList())).collectAsState()
    // Tab choice is local remembered state, so it starts on WAITING each time the panel enters
    // composition.
    var tab by remember { mutableStateOf(ScreenerTab.WAITING) }
    // Both lists are filtered and sorted again on every recomposition, newest decision first. For
    // example, decidedAt 200 comes before 100. Entries with any other screen decision appear in
    // neither tab.
    val out = senderEntries.filter { it.screen == ScreenDecision.BLOCKED }.sortedByDescending { it.decidedAt }
    val approved = senderEntries.filter { it.screen == ScreenDecision.APPROVED }.sortedByDescending { it.decidedAt }

    // Three stacked parts: a header, a weighted list area that takes the remaining height, and a
    // footer row.
    Column(modifier = surface.padding(start = 22.dp, top = 20.dp, end = 22.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Header row: title + copy (flex) · segmented tabs.
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalAlignment = Alignment.Bottom) {
            Column(modifier = Modifier.weight(1f).padding(end = 16.dp)) {
                OneBText(text = stringResource(Res.string.pf2_f_screener), maxLines = 1, style = typo.title2, color = colors.text)
                Spacer(modifier = Modifier.height(4.dp))
                OneBText(text = richText(stringResource(Res.string.pf2a_head)), modifier = Modifier.widthIn(max = 700.dp), style = typo.body, color = colors.text3)
            }
            // Labels must stay in ScreenerTab declaration order, because selection maps to tab.ordinal
            // and back through ScreenerTab.entries[i]; a reordered list would pick the wrong tab.
            OneBSegmented(
                options = listOf(
                    stringResource(Res.string.pf2a_tab_waiting, waiting.size),
                    stringResource(Res.string.pf2a_tab_out, out.size),
                    stringResource(Res.string.pf2a_tab_approved, approved.size),
                ),
                selected = tab.ordinal,
                onSelect = remember { { i: Int -> tab = ScreenerTab.entries[i] } },
                height = 34.dp,
            )
        }

        // The active tab list.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when (tab) {
                // An empty waiting tab shows the empty art. Its see-out button switches to the OUT
                // tab through the remembered lambda.
                ScreenerTab.WAITING -> if (waiting.isEmpty()) ScreenerEmpty(state, remember { { tab = ScreenerTab.OUT } }) else WaitingList(state, svc, waiting)
                // Out rows offer let-in, which calls change(pattern, true). The lambda is
                // remembered per service, so the remember keys inside DecisionList stay stable
                // between recompositions.
                ScreenerTab.OUT -> DecisionList(out.map { it.pattern to it.decidedAt }, stringResource(Res.string.pf2a_let_in), remember<suspend (String) -> Unit>(svc) { { p -> svc.change(p, true) } })
                // Approved rows offer screen-out, which calls change(pattern, false) on the same
                // pattern string shown in the row.
                ScreenerTab.APPROVED -> DecisionList(approved.map { it.pattern to it.decidedAt }, stringResource(Res.string.pf2a_screen_out), remember<suspend (String) -> Unit>(svc) { { p -> svc.change(p, false) } })
            }
        }

        // Footer: sender summary + keyboard hints.
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            val held = passed
            // The info icon goes with an empty waiting list, and the lock-alert icon goes with
            // senders still waiting.
            OneBIcon(
                icon = if (waiting.isEmpty()) FluentIcons.info else CalmIcons.LockAlert,
                size = 14.dp,
                tint = colors.text3,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Without waiting senders or held mail, the footer shows the empty-foot text.
            // Otherwise it reports the held message count and names a sender.
            OneBText(
                text = richText(
                    if (waiting.isEmpty()) {
                        stringResource(Res.string.pf2a_empty_foot)
                    } else if (held.isEmpty()) {
                        stringResource(Res.string.pf2a_empty_foot)
                    } else {
                        // n counts message ids across every passed sender. For example, two
                        // senders with 3 and 1 ids give n = 4, but only the first sender in passed
                        // is named.
                        val n = held.sumOf { it.messageIds.size }
                        val firstSender = held.first().let { it.name ?: it.email }
                        stringResource(Res.string.pf2a_not_held, pluralStringResource(Res.plurals.pf2a_n_codes, n, n), firstSender)
                    },
                ),
                modifier = Modifier.weight(1f),
                style = typo.caption,
                color = colors.text3,
            )
            // Hints show only on the waiting tab with at least one sender, which is where
            // WaitingList's key handler acts.
            if (tab == ScreenerTab.WAITING && waiting.isNotEmpty()) {
                KeyHint("Y", stringResource(Res.string.pf2a_k_yes))
                KeyHint("N", stringResource(Res.string.pf2a_k_no))
                KeyHint("↑ ↓", stringResource(Res.string.pf2a_k_move))
                KeyHint("Space", stringResource(Res.string.pf2a_k_preview))
            }
        }
    }
}

// Shows a keyboard key followed by a one-line caption.
@Composable private fun KeyHint(key: String, label: String) {
    // The leading 10.dp spacer separates each hint from whatever comes before it in the footer
    // row, including the summary text for the first hint.
    Spacer(Modifier.width(10.dp))
    OneBKbd(key)
    Spacer(Modifier.width(4.dp))
    OneBText(label, style = OneBTheme.typography.caption, color = OneBTheme.colors.text3, maxLines = 1)
}

/**
 * The waiting list of senders to screen. The list is fully keyboard-operable: ↓/↑ move the selection (the open
 * card), ⎵ collapses or re-expands it, **Y** approves and **N** redirects to the waiting bar.
 */
@Composable
private fun WaitingList(
    state: MainState,
    svc: ScreenerService,
    waiting: List<ScreenerSender>,
) {
    val services = LocalServices.current
    val colors = OneBTheme.colors
    val scope = rememberCoroutineScope()
    val accounts by services.accounts.accounts.collectAsState()
    // Starts on the first waiting sender's email. Because it is remembered once, later list
    // changes are handled by the LaunchedEffect below, not by this initializer.
    val open = remember { mutableStateOf(waiting.firstOrNull()?.email) }
    // One expanded flag serves the open card only. Moving the selection with the arrows or a tap
    // on another card sets it back to true.
    val expanded = remember { mutableStateOf(true) }
    // Per sender: "list", "addr" or "domain", the scope a decision applies to.
    val decideFor = remember { mutableStateMapOf<String, String>() }
    // Senders on their way out: 1 slides right (approved), -1 left (screened out).
    val leaving = remember { mutableStateMapOf<String, Int>() }
    val focus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Reduced motion also shortens the decision delay in waitingListDecide, so the delay and the
    // exit animation stay the same length.
    val reduced = OneBTheme.motion.reduced

    // Pull focus into the list on first show so ↓/↑ ⎵ Y N work without a mouse click.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Keep the selection on a card that's still in the list: fall back to the first one not leaving.
    LaunchedEffect(waiting) {
        // Runs each time the waiting list changes. When the open sender is gone, the selection
        // moves to the first sender not animating out, or to null when every remaining one is
        // leaving.
        if (waiting.none { it.email == open.value }) {
            open.value = (waiting.firstOrNull { it.email !in leaving })?.email
        }
    }

    // One decide used by click AND keypress.
    fun decide(sender: ScreenerSender, yes: Boolean, tray: Tray? = null, onlyAccount: Boolean = false) =
        waitingListDecide(leaving, waiting, scope, reduced, svc, state, decideFor, open, sender, yes, tray, onlyAccount)

    // Only KeyDown is handled, so a key acts once per press. Returning true consumes the event,
    // and false lets it reach other handlers.
    val onKey: (KeyEvent) -> Boolean = { ke ->
        if (ke.type != KeyEventType.KeyDown) false else {
            val cur = waiting.firstOrNull { it.email == open.value }
            // The open sender and its index are looked up again on every key press. When nothing
            // is open, cur is null and every key passes through.
            val idx = cur?.let { waiting.indexOf(it) } ?: -1
            when {
                cur == null -> false
                ke.key == Key.Y -> { decide(cur, yes = true); true }
                ke.key == Key.N -> { decide(cur, yes = false); true }
                ke.key == Key.DirectionDown -> {
                    // On the last card, getOrNull gives null and nothing moves, but the key is
                    // still consumed. A move also scrolls the lazy list to the same index, since
                    // list items follow waiting order.
                    waiting.getOrNull(idx + 1)?.let { open.value = it.email; expanded.value = true; scope.launch { listState.animateScrollToItem(idx + 1) } }
                    true
                }
                ke.key == Key.DirectionUp -> {
                    waiting.getOrNull(idx - 1)?.let { open.value = it.email; expanded.value = true; scope.launch { listState.animateScrollToItem(idx - 1) } }
                    true
                }
                ke.key == Key.Spacebar -> { expanded.value = !expanded.value; true } // ⎵ collapses / re-expands the open card
                else -> false // other keys pass through
            }
        }
    }

    // onPreviewKeyEvent runs before the focused descendant sees the key, so Y, N, the arrows and
    // Space act even when focus sits on a row inside the box.
    Box(
        Modifier.fillMaxSize()
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent(onKey),
    ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keyed by email, so each email may appear only once in the list.
            items(waiting, key = { it.email }) { s ->
                val dir = leaving[s.email]
                // Exit progress of this row, keyed on the sender so a reused slot starts from zero.
                val anim = remember(s.email) { Animatable(0f) }
                // Restarts when dir changes. Once the sender is marked as leaving, progress runs
                // from 0 to 1 and drives the slide and fade below.
                LaunchedEffect(dir) {
                    // Reduced motion shortens the exit from 160 to 100 ms.
                    if (dir != null) anim.animateTo(1f, tween(if (reduced) 100 else 160, easing = FastOutLinearInEasing))
                }
                // The account is matched by id for the name and dot colour. An unknown id gives an
                // empty account name and the accent dot.
                val account = accounts.firstOrNull { it.id == s.accountId }
                // The placement animation moves the remaining rows up when one leaves. Reduced
                // motion sets its duration to 0, so rows jump into place.
                Box(
                    Modifier.animateItem(
                        fadeInSpec = tween(OneBTheme.motion.normal),
                        placementSpec = tween(if (reduced) 0 else 240, 0, OneBMotion.Decelerate),
                        fadeOutSpec = tween(if (reduced) 100 else 160),
                    ).graphicsLayer {
                        // The row slides out in its direction and fades; reduced motion only fades.
                        translationX = if (reduced || dir == null) 0f else dir * anim.value * size.width
                        // Example: dir -1, progress 0.5 and a row 400 px wide give translationX
                        // -200 and alpha 0.5, a half-faded row sliding left.
                        alpha = 1f - anim.value
                    },
                ) {
                    // decideFor passes the stored scope or its default. onDecideFor writes into
                    // the shared map keyed by email, which waitingListDecide reads later.
                    SenderRow(
                        s,
                        isOpen = s.email == open.value && expanded.value,
                        accountName = account?.displayName ?: "",
                        accountColor = account?.let { colors.account(it.color.ordinal) },
                        decideFor = waitingListChoiceOf(decideFor, s),
                        onDecideFor = { decideFor[s.email] = it },
                        onOpen = {
                            // Tapping the open sender toggles it; tapping another opens it expanded.
                            if (open.value == s.email) expanded.value = !expanded.value
                            else { open.value = s.email; expanded.value = true }
                            runCatching { focus.requestFocus() }
                        },
                        onYes = { tray, only -> decide(s, yes = true, tray = tray, onlyAccount = only) },
                        onNo = { decide(s, yes = false) },
                    )
                }
            }
        }
    }
}

// Chooses the icon and the explanation text telling why a sender was screened.
@Composable
private fun whyFor(s: ScreenerSender): Pair<ImageVector, String> {
    // Decodes the sender's stored why value into reasons that the membership checks below test.
    val reasons = TrayReason.decode(s.why)
    // Mentions win only for mail that is neither bulk nor from a list. For example, list mail that
    // mentions the user falls through to the list text instead.
    if (s.mentions.isNotEmpty() && TrayReason.BULK !in reasons && s.listId == null) {
        val names = s.mentions.joinToString(", ")
        return FluentIcons.people to stringResource(Res.string.pf2a_why_mentions, names)
    }
    // The cases are tried in order: bulk or list mail, then a receipt with a known kind and a
    // guessed RECEIPTS tray, then an automated or machine sender, otherwise a person.
    val (icon, strRes) = when {
        TrayReason.BULK in reasons || s.listId != null ->
            CalmIcons.News to Res.string.pf2a_why_list
        s.kind != null && s.guess == Tray.RECEIPTS ->
            FluentIcons.info to receiptWhy(s.kind)
        TrayReason.AUTOMATED_SENDER in reasons ||
            TrayReason.MACHINE in reasons ->
            FluentIcons.info to Res.string.pf2a_why_auto
        else ->
            FluentIcons.info to Res.string.pf2a_why_person
    }
    return icon to stringResource(strRes)
}

// The explanation for a receipt of [kind]; any other kind reads as automated mail.
internal fun receiptWhy(kind: ReceiptKind?): StringResource = when (kind) {
    // Each known receipt kind gets its own explanation.
    ReceiptKind.ORDER -> Res.string.pf2a_why_order
    ReceiptKind.SHIPPING -> Res.string.pf2a_why_shipping
    ReceiptKind.BILL -> Res.string.pf2a_why_bill
    ReceiptKind.BANK -> Res.string.pf2a_why_bank
    ReceiptKind.BOOKING -> Res.string.pf2a_why_booking
    ReceiptKind.SECURITY -> Res.string.pf2a_why_security
    else -> Res.string.pf2a_why_auto
}

// Sender row: avatar, names, subject, preview and the decision controls; expands to a readable preview.
@Composable
private fun SenderRow(
    s: ScreenerSender,
    isOpen: Boolean,
    accountName: String,
    accountColor: Color?,
    decideFor: String,
    onDecideFor: (String) -> Unit,
    onOpen: () -> Unit,
    onYes: (Tray?, Boolean) -> Unit,
    onNo: () -> Unit,
) {
    val services = LocalServices.current
    val c = OneBTheme.colors
    val ty = OneBTheme.typography
    val formats = LocalDateFormats.current
    // An open card gets a 2.dp accent border instead of a 1.dp subtle one. Clicking anywhere on
    // the card goes through onOpen.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(c.bgCard, OneBShapes.l)
            .border(if (isOpen) 2.dp else 1.dp, if (isOpen) c.accentStroke else c.strokeSubtle, OneBShapes.l)
            .fluentClickable(rememberSource(), onClick = onOpen)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // main line
        Row(verticalAlignment = Alignment.Top) {
            OneBAvatar(s.name ?: s.email, 44.dp)
            Spacer(Modifier.width(14.dp))
            // Weighted children share the width left after the fixed avatar, spacers and buttons,
            // about a third for the sender block and two thirds for the subject block.
            Column(Modifier.weight(0.34f)) {
                OneBText(s.name ?: s.email, style = ty.bodyStrong, color = c.text, maxLines = 1)
                OneBText(s.email, style = ty.body, color = c.text2, maxLines = 1)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(7.dp).background(accountColor ?: c.accent, CircleShape))
                    Spacer(Modifier.width(6.dp))
                    OneBText(
                        stringResource(Res.string.pf2a_to_account, accountName),
                        style = ty.caption, color = c.text3, maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(0.66f)) {
                Row(verticalAlignment = Alignment.Top) {
                    OneBText(s.subject, Modifier.weight(1f), style = ty.bodyStrong, color = c.text, maxLines = 1)
                    Spacer(Modifier.width(12.dp))
                    // The date uses the app's short date format from LocalDateFormats.
                    OneBText(formats.short(s.date), style = ty.caption, color = c.text3, maxLines = 1)
                }
                OneBText(s.preview, style = ty.body, color = c.text3, maxLines = 1)
                // The explanation row always shows one icon and one line of text, chosen by
                // whyFor.
                val (wIcon, wText) = whyFor(s)
                Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    OneBIcon(wIcon, null, size = 12.dp, tint = c.text4)
                    Spacer(Modifier.width(5.dp))
                    OneBText(wText, style = ty.caption, color = c.text3, maxLines = 1)
                }
            }
            Spacer(Modifier.width(16.dp))
            // The split Yes button and the No button stay at a fixed size at the row's end, and
            // the weighted columns shrink around them.
            YesSplit(s, accountName, onYes)
            Spacer(Modifier.width(8.dp))
            OneBButton(stringResource(Res.string.pf2_no), onNo, icon = FluentIcons.dismiss)
        }
        // expanded: decide-for scope and a readable preview
        if (isOpen) {
            Spacer(Modifier.height(14.dp))
            Box(Modifier.fillMaxWidth().padding(start = 58.dp).height(1.dp).background(c.strokeSubtle))
            Column(Modifier.padding(start = 58.dp, top = 14.dp)) {
                // decide-for scope
                val options = buildList<Pair<String, String>> {
                    // The list option appears only when the sender has a list name. The address
                    // option is always added. The domain option appears only for a non-empty
                    // domain that PublicDomains.isPublic rejects.
                    s.listName?.let { add("list" to stringResource(Res.string.pf2a_this_list, it)) }
                    add("addr" to s.email)
                    if (s.domain.isNotEmpty() && !PublicDomains.isPublic(s.domain)) {
                        add("domain" to stringResource(Res.string.pf2a_everyone_at, s.domain))
                    }
                }
                // With the address option alone there is nothing to choose, so the selector is
                // hidden and the decision uses the stored or default scope.
                if (options.size > 1) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OneBText(stringResource(Res.string.pf2a_decide_for), style = ty.body, color = c.text2)
                        Spacer(Modifier.width(12.dp))
                        // indexOfFirst gives -1 when the current choice is not among the options,
                        // and coerceAtLeast(0) then highlights the first option. Picking an option
                        // stores its key, not its label.
                        OneBSegmented(options.map { it.second }, options.indexOfFirst { it.first == decideFor }.coerceAtLeast(0), { onDecideFor(options[it].first) }, height = 34.dp)
                    }
                    Spacer(Modifier.height(12.dp))
                }
                // readable message
                val firstId = s.messageIds.first()
                // The body flow is remembered per first message id, so another sender restarts the
                // load. The value is null until the store emits.
                val body by remember(firstId) { services.store.body(firstId) }.collectAsState(null)
                // Plain text is preferred, then text taken from the HTML. When the store has
                // neither, the one-line preview is used.
                val text = body?.plain ?: body?.html?.let { TrayClassifier.htmlText(it) } ?: s.preview
                // Splits on blank lines or single newlines, trims each part, drops empty ones and
                // keeps at most eight. For example, "a\n\n b\nc" gives three paragraphs: a, b and
                // c.
                val paras = text.split(Regex("\\n\\s*\\n|\\n")).map { it.trim() }.filter { it.isNotEmpty() }.take(8)
                paras.forEach { p ->
                    OneBText(p, Modifier.widthIn(max = 840.dp).padding(bottom = 8.dp), style = ty.bodyLarge, color = c.text)
                }
                // preview note
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The eye-off icon goes with the preview note shown under the paragraphs.
                    OneBIcon(FluentIcons.eyeOff, null, size = 14.dp, tint = c.text3)
                    Spacer(Modifier.width(6.dp))
                    OneBText(stringResource(Res.string.pf2a_preview_note), style = ty.caption, color = c.text3)
                }
            }
        }
    }
}

/**
 * The green "Yes" button with a split menu: the main half accepts into the
 * default tray (checkmark + "Yes", plus an inline tray indicator when
 * [traysMode] is ON); the chevron opens the accept menu.
 */
@Composable
private fun YesSplit(s: ScreenerSender, accountName: String, onYes: (Tray?, Boolean) -> Unit) {
    val colors = OneBTheme.colors
    val green = yesGreen()
    var menu by remember { mutableStateOf(false) }
    val traysMode = traysMode()
    Box {
        // The shadow is applied before the clip, so it draws outside the rounded shape. The green
        // background then fills only the clipped control.
        Row(Modifier.height(40.dp).fluentShadow(OneBElevation.Sh2, colors.isDark, 6.dp)
            .clip(OneBShapes.control).background(green)) {
            // The main half calls onYes(null, false): accept with no tray choice and not limited
            // to one account.
            Row(Modifier.fillMaxHeight()
                .fluentClickable(rememberSource()) { onYes(null, false) }.padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                OneBIcon(FluentIcons.checkmark, null, tint = Color.White, size = 16.dp)
                Spacer(Modifier.width(8.dp))
                OneBText(stringResource(Res.string.pf2_yes), style = OneBTheme.typography.bodyStrong, color = Color.White, maxLines = 1)
                if (traysMode) {
                    // The guessed tray indicator (icon + label) inline in the button.
                    Spacer(Modifier.width(8.dp))
                    Row(Modifier.background(Color.White.copy(alpha = 0.18f), androidx.compose.foundation.shape.RoundedCornerShape(50))
                        .padding(horizontal = 7.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The pill shows the sender's guessed tray, the same tray the menu marks
                        // as checked.
                        OneBIcon(com.zaldera.mail.ui.calm.Trays.icon(s.guess), null, tint = Color.White, size = 12.dp)
                        Spacer(Modifier.width(4.dp))
                        OneBText(stringResource(com.zaldera.mail.ui.calm.Trays.label(s.guess)),
                            style = OneBTheme.typography.captionSmall.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold), color = Color.White, maxLines = 1)
                    }
                }
            }
            Box(Modifier.width(1.dp).fillMaxHeight().background(Color.White.copy(alpha = 0.30f)))
            // Only the 34.dp chevron area opens the menu. It sits after a 1.dp translucent
            // divider.
            Box(Modifier.width(34.dp).fillMaxHeight().fluentClickable(rememberSource()) { menu = true }, contentAlignment = Alignment.Center) {
                OneBIcon(FluentIcons.chevronDown, null, tint = Color.White, size = 12.dp)
            }
        }
        // Anchored inside the outer Box, so the menu opens below the whole split button and closes
        // itself on dismiss.
        OneBMenu(expanded = menu, onDismiss = { menu = false }, anchor = MenuAnchor.Below(), minWidth = 240.dp) {
            yesSplitMenu(traysMode, onYes, s, accountName)
        }
    }
}

/** The accept menu: with trays, one entry per tray (the guessed one checked); then letting the
 *  sender in for this account only. */
@Composable
private fun OneBMenuScope.yesSplitMenu(
    trays: Boolean,
    onYes: (Tray?, Boolean) -> Unit,
    sender: ScreenerSender,
    accountName: String,
) {
    // In trays mode the menu lists every Tray entry, each accepting into that tray. The entry
    // equal to the sender's guess is checked.
    if (trays) {
        OneBMenuLabel(stringResource(Res.string.pf2a_let_in_to))
        Tray.entries.forEach { t ->
            OneBMenuItem(stringResource(Trays.label(t)), { onYes(t, false) }, icon = Trays.icon(t), checked = t == sender.guess)
        }
        OneBMenuSeparator()
    }
    // Always present: accept with no tray, limited to the receiving account through the second
    // argument set to true.
    OneBMenuItem(stringResource(Res.string.pf2a_only_account, accountName), { onYes(null, true) }, icon = FluentIcons.person)
}

// Shows a centered placeholder when there are no rows, otherwise a lazy list of the rows.
@Composable
private fun DecisionList(rows: List<Pair<String, Long>>, action: String, onAction: suspend (String) -> Unit) {
    val colors = OneBTheme.colors
    val typo = OneBTheme.typography
    val scope = rememberCoroutineScope()
    val services = LocalServices.current
    // No rows gives a centred placeholder and an early return, so no lazy list is built.
    if (rows.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            OneBText(stringResource(Res.string.pf2a_none), style = typo.body, color = colors.text3)
        }
        return
    }
    // The zone comes from the app clock and is passed to every row to format decision times.
    val zone = services.clock.zone
    LazyColumn(Modifier.fillMaxSize()) {
        decisionListContent(rows, colors, action, scope, onAction, typo, zone, this)
    }
}

// Empty screener view: its art, text and the buttons that leave it,
// animated in once when first composed.
@Composable
private fun ScreenerEmpty(state: MainState, onSeeOut: () -> Unit) {
    val t = OneBTheme.colors

    // The Animatable is remembered, so the fade-in plays once each time the empty view enters
    // composition, not on every recomposition.
    val shown = remember { Animatable(0f) }
    val enterSpec = tween<Float>(
        durationMillis = OneBTheme.motion.slow,
        easing = OneBMotion.Decelerate,
    )
    // Animates alpha from 0 to 1 over the slow motion duration with decelerating easing.
    LaunchedEffect(Unit) { shown.animateTo(1f, enterSpec) }

    Column(
        modifier = Modifier.fillMaxSize().graphicsLayer { alpha = shown.value },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ScreenerArt()
        Spacer(Modifier.height(16.dp))
        OneBText(
            stringResource(Res.string.pf2a_empty_title),
            style = OneBTheme.typography.subtitle,
            color = t.text,
        )
        Spacer(Modifier.height(4.dp))
        OneBText(
            stringResource(Res.string.pf2a_empty_text),
            modifier = Modifier.widthIn(max = 420.dp),
            style = OneBTheme.typography.body.copy(textAlign = TextAlign.Center),
            color = t.text3,
        )
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // See-out switches the panel to the out tab through the callback from ScreenerView.
            // Back-to-inbox opens the unified inbox.
            OneBButton(
                text = stringResource(Res.string.pf2a_see_out),
                onClick = onSeeOut,
                icon = CalmIcons.PersonNo,
            )
            OneBButton(
                text = stringResource(Res.string.pf2a_back_inbox),
                onClick = { state.open(MailboxSelector.Unified(FolderRole.INBOX)) },
                icon = FluentIcons.mailInbox,
            )
        }
    }
}

@Composable
private fun ScreenerArt() {
    val c = OneBTheme.colors
    // A 168 by 128 dp canvas. drawScreenerArt scales a grid 168 units wide to the canvas width, so
    // one unit is one dp here, and the drawn shapes end at 106 units.
    Canvas(Modifier.size(168.dp, 128.dp)) { drawScreenerArt(c) }
}

/**
 * The screener first-run setup. Shows nothing when the screener service is unavailable.
 */
@Composable
fun ScreenerSetupDialog(onDismiss: () -> Unit) {
    val services = LocalServices.current
    val pro = services.pro
    val inbox = pro?.inbox
    // With no screener service the dialog renders nothing and does not even open its host.
    val svc = inbox?.screener ?: return
    val colors = OneBTheme.colors
    val typo = OneBTheme.typography
    val scope = rememberCoroutineScope()
    val settingsState = services.settings.values.collectAsState()
    val seed = remember { mutableStateOf<ScreenerSeed?>(null) }
    // The seed preview is requested once. Until it returns, every count reads zero and the domain
    // row is hidden.
    LaunchedEffect(Unit) { seed.value = svc.seedPreview() }

    // All three let-in sources start checked.
    val written = remember { mutableStateOf(true) }
    val recent = remember { mutableStateOf(true) }
    val domain = remember { mutableStateOf(true) }
    // Reminder time falls back to 09:00 when none is stored.
    val remind = remember { mutableStateOf(settingsState.value.inboxPro.screenerRemind ?: "09:00") }
    // Reminders count as on only when a time is stored. The time above falls back to a default
    // either way.
    val remindOn = remember { mutableStateOf(settingsState.value.inboxPro.screenerRemind != null) }
    // These values are read into local state once, so later settings changes do not reset choices
    // the user is making in the dialog.
    val target = remember { mutableStateOf(settingsState.value.inboxPro.screenedOutTo) }

    HostedDialog {
        screenerSetupContent(onDismiss, colors, typo, seed, written, recent, domain, remindOn, remind, target, scope, svc, services)
    }
}

/**
 * The setup dialog's body: who is let in at once (written to, recent inbox, own domains), when to
 * be reminded and where screened-out mail goes. Turning on seeds the screener, then saves the
 * choices.
 */
@Composable
private fun screenerSetupContent(
    onDismiss: () -> Unit,
    colors: OneBColors,
    typo: OneBTypography,
    seed: MutableState<ScreenerSeed?>,
    written: MutableState<Boolean>,
    recent: MutableState<Boolean>,
    domain: MutableState<Boolean>,
    remindOn: MutableState<Boolean>,
    remind: MutableState<String>,
    target: MutableState<ScreenedOutTarget>,
    scope: CoroutineScope,
    svc: ScreenerService,
    services: MailServices,
) {
    Column(Modifier.widthIn(max = 560.dp).padding(start = 30.dp, top = 28.dp, end = 30.dp, bottom = 26.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ScreenerArt()
            Spacer(Modifier.width(18.dp))
            OneBText(stringResource(Res.string.pf2a_setup_title), style = typo.title2, color = colors.text)
        }
        Spacer(Modifier.height(8.dp))
        OneBText(stringResource(Res.string.pf2a_setup_lead), style = typo.bodyLarge, color = colors.text2)
        Spacer(Modifier.height(14.dp))
        // s stays null until the seed arrives, so every count is 0. Example: written 12 and
        // recentInbox 30 with recent unchecked give a total of 12.
        val s = seed.value
        // The total counts only the checked sources; domains never add to it.
        val total = (if (getSetupWritten(written)) s?.written ?: 0 else 0) + (if (getSetupRecent(recent)) s?.recentInbox ?: 0 else 0)
        Column(
            Modifier.fillMaxWidth()
                .background(colors.bgSubtle, OneBShapes.xl)
                .border(1.dp, colors.strokeSubtle, OneBShapes.xl)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                OneBText(stringResource(Res.string.pf2a_setup_already), style = typo.bodyStrong, color = colors.text)
                // The same total both picks the plural form and fills the number.
                OneBText(" · " + pluralStringResource(Res.plurals.pf2a_setup_senders, total, total), style = typo.body, color = colors.text3)
            }
            Spacer(Modifier.height(6.dp))
            // Each check row reads and writes its own remembered flag through the accessors at the
            // end of this code.
            SetupCheck(getSetupWritten(written), { onWrittenChanged(written, it) }, stringResource(Res.string.pf2a_setup_written),
                pluralStringResource(Res.plurals.pf2a_setup_written_sub, s?.written ?: 0, s?.written ?: 0))
            SetupCheck(getSetupRecent(recent), { onRecentChanged(recent, it) }, stringResource(Res.string.pf2a_setup_recent),
                pluralStringResource(Res.plurals.pf2a_setup_recent_sub, s?.recentInbox ?: 0, s?.recentInbox ?: 0))
            // The domain row shows only when the seed found own domains.
            val domains = s?.domains.orEmpty()
            if (domains.isNotEmpty()) {
                // Example: domains example.org and example.net read "@example.org · @example.net".
                SetupCheck(getSetupDomain(domain), { onDomainChanged(domain, it) }, stringResource(Res.string.pf2a_setup_domain),
                    domains.joinToString(" · ") { domainLabel(it) })
            }
            Box(Modifier.fillMaxWidth().padding(vertical = 8.dp).height(1.dp).background(colors.strokeSubtle))
            Row(verticalAlignment = Alignment.Top) {
                OneBIcon(FluentIcons.shieldCheckmark, null, Modifier.padding(top = 2.dp), 14.dp, colors.success)
                Spacer(Modifier.width(8.dp))
                OneBText(stringResource(Res.string.pf2a_setup_always), style = typo.caption, color = colors.text2)
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                OneBText(stringResource(Res.string.pf2a_setup_when), style = typo.bodyStrong, color = colors.text)
                Spacer(Modifier.height(6.dp))
                // Each dropdown column keeps its own open flag. Both are named m but are separate
                // remembered states.
                val m = remember { mutableStateOf(false) }
                Box {
                    // The button text shows the chosen reminder time, or the no-reminder text when
                    // reminders are off.
                    OneBDropdownButton(
                        if (getSetupRemindOn(remindOn)) stringResource(Res.string.pf2a_setup_remind, getSetupRemind(remind))
                        else stringResource(Res.string.pf2a_setup_no_remind),
                        { setSetupMFirst(m, true) }, Modifier.fillMaxWidth(),
                    )
                    OneBMenu(getSetupMFirst(m), { setSetupMFirst(m, false) }) { remindOptionsMenu(remindOn, remind) }
                }
            }
            Column(Modifier.weight(1f)) {
                OneBText(stringResource(Res.string.pf2a_setup_out), style = typo.bodyStrong, color = colors.text)
                Spacer(Modifier.height(6.dp))
                // mapOf keeps insertion order, so the target menu lists folder, junk and trash in
                // this order.
                val labels = mapOf(
                    ScreenedOutTarget.FOLDER to stringResource(Res.string.pf2_set_out_folder),
                    ScreenedOutTarget.JUNK to stringResource(Res.string.pf2_set_out_junk),
                    ScreenedOutTarget.TRASH to stringResource(Res.string.pf2_set_out_trash),
                )
                val m = remember { mutableStateOf(false) }
                Box {
                    // The map lookup is nullable. orEmpty gives empty button text for a target
                    // that has no label in the map.
                    OneBDropdownButton(labels[target.value].orEmpty(), { setSetupMSecond(m, true) }, Modifier.fillMaxWidth())
                    OneBMenu(getSetupMSecond(m), { setSetupMSecond(m, false) }) { targetOptionsMenu(labels, target) }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.Top) {
            OneBIcon(FluentIcons.cloudSync, null, Modifier.padding(top = 1.dp), 16.dp, colors.accentText)
            Spacer(Modifier.width(10.dp))
            OneBText(stringResource(Res.string.pf2a_setup_how), style = typo.caption, color = colors.text2)
        }
        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            OneBButton(stringResource(Res.string.pf2a_cancel), onDismiss)
            Spacer(Modifier.width(10.dp))
            // Turn on runs the seeding and the settings write in one coroutine from the dialog's
            // scope, and dismisses at the end.
            OneBButton(
                stringResource(Res.string.pf2a_turn_on),
                {
                    // Dismissing comes last: this scope ends with the dialog, so dismissing first
                    // could cancel the save.
                    scope.launch {
                        // The screener is seeded before the settings are written, so a failure
                        // here leaves the settings untouched.
                        svc.activate(getSetupWritten(written), getSetupRecent(recent))
                        // Domains come from the seed only when the domain box is checked. With no
                        // seed the list is empty.
                        val domains = if (getSetupDomain(domain)) seed.value?.domains.orEmpty() else emptyList()
                        // update gets the current settings and stores the copy, so other fields
                        // stay as they were. Example: existing letInDomains [a.com] plus seed
                        // [b.com, a.com] gives [a.com, b.com].
                        services.settings.update { st ->
                            st.copy(inboxPro = st.inboxPro.copy(
                                screener = true,
                                screenerSince = services.clock.millis(),
                                // Existing domains stay first and repeats are dropped.
                                letInDomains = (st.inboxPro.letInDomains + domains).distinct(),
                                screenerRemind = if (getSetupRemindOn(remindOn)) getSetupRemind(remind) else null,
                                screenedOutTo = target.value,
                            ))
                        }
                        onDismiss()
                    }
                },
                style = OneBButtonStyle.Primary,
                icon = CalmIcons.Screener,
            )
        }
    }
}

/** Small labelled checkbox row. */
@Composable private fun SetupCheck(checked: Boolean, onChange: (Boolean) -> Unit, label: String, sub: String) {
    // Clicking the row passes the negation of checked. The checkbox calls onChange directly, so
    // both paths reach the same handler.
    Row(
        Modifier.fillMaxWidth().fluentClickable(rememberSource()) { onChange(!checked) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OneBCheckbox(checked = checked, onCheckedChange = onChange, modifier = Modifier.padding(top = 2.dp))
        Spacer(Modifier.width(12.dp))
        Column { OneBText(label, style = OneBTheme.typography.bodyLarge, color = OneBTheme.colors.text); OneBText(sub, style = OneBTheme.typography.caption, color = OneBTheme.colors.text3) }
    }
}

// State accessors used by the screener views, plus the waiting-list decision
// logic that applies a choice, shows a toast and offers an undo.

private fun setScreenerTab(tab: MutableState<ScreenerTab>, t: ScreenerTab) { tab.value = t }

/**
 * Thin accessors over the remembered states, so the helper functions can read and write them
 * without capturing composition locals.
 */
private fun getWaitingListOpen(open: MutableState<String?>): String? = open.value

private fun setWaitingListOpen(open: MutableState<String?>, v: String?) { open.value = v }

private fun getWaitingListExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setWaitingListExpanded(expanded: MutableState<Boolean>, v: Boolean) { expanded.value = v }

/** Current decision for a sender's scope choice: the stored scope, else the
 *  list kind ("list") when the sender has a list id, else the address kind
 *  ("addr"). */
private fun waitingListChoiceOf(decideFor: SnapshotStateMap<String, String>, s: ScreenerSender): String =
    decideFor[s.email] ?: if (s.listId != null) "list" else "addr"

/**
 * Applies one waiting-list decision. It marks the sender as leaving, picks the next selection, and
 * after the exit delay approves or rejects with the chosen scope, shows a toast with undo, and
 * clears the mark.
 */
private fun waitingListDecide(
    leaving: SnapshotStateMap<String, Int>,
    waiting: List<ScreenerSender>,
    scope: CoroutineScope,
    reduced: Boolean,
    svc: ScreenerService,
    state: MainState,
    decideFor: SnapshotStateMap<String, String>,
    open: MutableState<String?>,
    s: ScreenerSender,
    yes: Boolean,
    tray: Tray? = null,
    onlyAccount: Boolean = false,
) {
    // A second click or key press on a sender already leaving is ignored, so each exit sends only
    // one decision.
    if (leaving.containsKey(s.email)) return
    // The direction, 1 for approve and -1 for screen out, also makes the row's exit animation
    // start.
    leaving[s.email] = if (yes) 1 else -1
    // Keep the decided sender in the list so the one after it can be found.
    val visible = waiting.filterNot { it.email != s.email && leaving.containsKey(it.email) }
    val idx = visible.indexOfFirst { it.email == s.email }
    // Example: waiting A, B, C, D with B already leaving. Deciding C makes visible A, C, D and
    // next D. Deciding D instead finds no following row, so next falls back to C, the last other
    // visible sender.
    val next = visible.getOrNull(idx + 1) ?: visible.lastOrNull { it.email != s.email }
    // NonCancellable, so a choice made just before the list leaves the screen is still applied.
    scope.launch(NonCancellable) {
        // The delay matches the row's exit animation, 100 or 160 ms, so the service call comes
        // after the slide ends.
        delay(if (reduced) 100 else 160)
        // The scope is read after the delay, so a scope change made during the exit still counts.
        val c = waitingListChoiceOf(decideFor, s)
        // The first and third arguments are true only for the "domain" and "list" choices. "addr"
        // leaves both false, and onlyAccount comes from the Yes menu.
        val words = ScreenerScope(
            c == "domain",
            onlyAccount,
            c == "list",
        )
        // Only approval takes a tray. A rejection uses just the sender and the scope.
        if (yes) svc.approve(s, words, tray) else svc.reject(s, words)
        // next was computed before the launch, so later keys or clicks may already have moved the
        // selection before this runs.
        setWaitingListOpen(open, next?.email)
        val who = s.name ?: s.email
        // The toast text names the sender, or the address when there is no name. Its action calls
        // undo on the service for this sender.
        state.showToast(
            getString(
                if (yes) Res.string.pf2a_toast_yes else Res.string.pf2a_toast_no,
                who,
            ),
            { svc.undo(s) },
        )
        // The mark is cleared only after the service call and the toast, so the row cannot be
        // decided again while the decision is in progress.
        leaving.remove(s.email)
    }
}

private fun getSenderRowBody(body: State<MessageBody?>): MessageBody? = body.value

private fun getYesSplitMenu(menu: MutableState<Boolean>): Boolean = menu.value

private fun setYesSplitMenu(menu: MutableState<Boolean>, v: Boolean) { menu.value = v }

private fun getSetupMFirst(m: MutableState<Boolean>): Boolean = m.value

private fun setSetupMFirst(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun getSetupMSecond(m: MutableState<Boolean>): Boolean = m.value

private fun setSetupMSecond(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun getSetupSettings(settings: State<AppSettings>): AppSettings =
    settings.value

private fun getSetupSeed(seed: MutableState<ScreenerSeed>): ScreenerSeed = seed.value

private fun setSetupSeed(seed: MutableState<ScreenerSeed>, v: ScreenerSeed) { seed.value = v }

private fun getSetupWritten(written: MutableState<Boolean>): Boolean = written.value

private fun setSetupWritten(written: MutableState<Boolean>, v: Boolean) { written.value = v }

private fun getSetupRecent(recent: MutableState<Boolean>): Boolean = recent.value

private fun setSetupRecent(recent: MutableState<Boolean>, v: Boolean) { recent.value = v }

private fun getSetupDomain(domain: MutableState<Boolean>): Boolean = domain.value

private fun setSetupDomain(domain: MutableState<Boolean>, v: Boolean) { domain.value = v }

private fun getSetupRemind(remind: MutableState<String>): String = remind.value

private fun setSetupRemind(remind: MutableState<String>, v: String) { remind.value = v }

private fun getSetupRemindOn(remindOn: MutableState<Boolean>): Boolean = remindOn.value

private fun setSetupRemindOn(remindOn: MutableState<Boolean>, v: Boolean) { remindOn.value = v }

/** The screener picture: a card, a person in a ring, and a check badge. Drawn in logical units of
 *  1/168 of the canvas width, so it scales with the width. */
private fun DrawScope.drawScreenerArt(c: OneBColors) {
    // One logical unit: the art is laid out on a grid 168 units wide.
    val u = size.width / 168f
    // the card behind the person
    drawRoundRect(
        c.accentTint,
        topLeft = Offset(34 * u, 22 * u),
        size = Size(100 * u, 84 * u),
        cornerRadius = CornerRadius(12 * u),
    )
    // the screener mark: a ring around a person
    drawCircle(c.accentText, radius = 15 * u, center = Offset(84 * u, 54 * u), style = Stroke(width = 2.5f * u))
    // Shoulders: two cubic curves from (60, 92) up to (84, 71) and back down to (108, 92), centred
    // under the head ring at x 84.
    drawPath(
        Path().apply {
            moveTo(60 * u, 92 * u)
            cubicTo(63 * u, 79 * u, 73 * u, 71 * u, 84 * u, 71 * u)
            cubicTo(95 * u, 71 * u, 105 * u, 79 * u, 108 * u, 92 * u)
        },
        c.accentText,
        style = Stroke(width = 2.5f * u, cap = StrokeCap.Round),
    )
    // the check badge
    drawCircle(c.bgCard, radius = 13 * u, center = Offset(122 * u, 34 * u))
    // The card-coloured fill drawn just before covers the card corner beneath, so this green ring
    // sits on a plain background.
    drawCircle(c.success, radius = 13 * u, center = Offset(122 * u, 34 * u), style = Stroke(width = 2.5f * u))
    // A checkmark of two strokes, down-right then up-right, inside the badge centred at (122, 34).
    drawPath(
        Path().apply {
            moveTo(116 * u, 34.5f * u)
            lineTo(120 * u, 38.5f * u)
            lineTo(127.5f * u, 30.5f * u)
        },
        c.success, style = Stroke(width = 2.5f * u, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

/** Setup toggle handlers: each stores the new checked state. */
private fun onWrittenChanged(written: MutableState<Boolean>, checked: Boolean) = setSetupWritten(written, checked)
/**
 * Like the written handler, these only store the new checked state, which the next recomposition
 * reads.
 */
private fun onRecentChanged(recent: MutableState<Boolean>, checked: Boolean) = setSetupRecent(recent, checked)
private fun onDomainChanged(domain: MutableState<Boolean>, checked: Boolean) = setSetupDomain(domain, checked)

/** Prefixes a domain with "@" for the setup row text. */
private fun domainLabel(domain: String) = "@$domain"

/** The "remind me" options of the setup dialog's menu. Picking a time turns remind-me on with that
 *  time; the last item turns it off. `trailingCheck` marks the active choice. */
@Composable
private fun OneBMenuScope.remindOptionsMenu(remindOn: MutableState<Boolean>, remind: MutableState<String>) {
    // Picking a time turns reminders on and stores it. A stored time outside this list, for
    // example 07:30, leaves every time unchecked.
    listOf("08:00", "09:00", "12:00", "17:00").forEach { t ->
        OneBMenuItem(
            text = stringResource(Res.string.pf2a_setup_remind, t),
            checked = getSetupRemindOn(remindOn) && getSetupRemind(remind) == t,
            onClick = { setSetupRemindOn(remindOn, true); setSetupRemind(remind, t) },
        )
    }
    // Checked exactly when reminders are off, whatever time is stored. The stored time is kept for
    // the next time reminders are turned on.
    OneBMenuItem(
        text = stringResource(Res.string.pf2a_setup_no_remind),
        checked = !getSetupRemindOn(remindOn),
        onClick = { setSetupRemindOn(remindOn, false) },
    )
}

/** The screened-out target options as `OneBMenuItem`s, one per label; the check marks the active
 *  choice. */
@Composable
private fun OneBMenuScope.targetOptionsMenu(labels: Map<ScreenedOutTarget, String>, target: MutableState<ScreenedOutTarget>) {
    // One item per map entry in insertion order. Choosing an item only updates the dialog's target
    // state, and settings are written on Turn on.
    labels.forEach { (t, label) -> OneBMenuItem(label, checked = target.value == t, onClick = { target.value = t }) }
}

/**
 * Adds one bordered row per pattern and decision time to the lazy list: avatar, pattern, optional
 * decision time and an action button that runs onAction for the pattern.
 */
private fun decisionListContent(
    items: List<Pair<String, Long>>,
    colors: OneBColors,
    action: String,
    scope: CoroutineScope,
    onAction: suspend (String) -> Unit,
    typo: OneBTypography,
    zone: ZoneId?,
    list: LazyListScope,
) {
    list.apply {
        items(items) { dec ->
            val pattern = dec.first
            val at = dec.second
            // animateItem sits before the vertical padding, so the item and its outer spacing
            // animate as one unit.
            val itemMod = Modifier.fillMaxWidth().animateItem().padding(vertical = 6.dp)
            Row(
                itemMod.border(1.dp, colors.strokeSubtle, OneBShapes.l).padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar text is the pattern without a leading "@". For example,
                // "@example.org" becomes "example.org", and an address pattern is unchanged.
                OneBAvatar(pattern.removePrefix("@"), 32.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    OneBText(text = pattern, style = typo.bodyStrong, color = colors.text, maxLines = 1)
                    // Decision time is only shown when one was recorded
                    if (at > 0) {
                        // The date is formatted in the clock's zone and the JVM default locale. A
                        // time of 0 or below skips this line.
                        val d = ProTime.shortDayTime(Instant.ofEpochMilli(at), zone!!, Locale.getDefault())
                        OneBText(
                            text = stringResource(Res.string.pf2a_decided, d),
                            color = colors.text3,
                            maxLines = 1,
                            style = typo.caption,
                        )
                    }
                }
                // The click starts onAction in the list's coroutine scope. The lambda is
                // remembered per scope, action and pattern, so it only changes when one of them
                // does.
                OneBButton(
                    text = action,
                    onClick = remember(scope, onAction, pattern) {
                        { scope.launch { onAction(pattern) } }
                    },
                )
            }
        }
    }
}
