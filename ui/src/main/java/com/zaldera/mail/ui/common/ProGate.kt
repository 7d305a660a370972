/*
 * Decides whether a Pro feature is unlocked, and draws the Pro badge and the upsell card shown
 * when it is not. The check runs in a fixed order: a function supplied through LocalProGate, then
 * the onebmail.pro system property read by ProGate.forced, then the active flag of the live Pro
 * status, with false when none of these gives an answer. ProGate.allowed is the non-composable
 * form and skips the LocalProGate step. ProUpsellMenu hosts ProUpsellCard in a menu. The card
 * picks its copy, example rows and icon per feature, fills rows from the user's own templates or
 * newsletter subscriptions where it can, and lists the other features of the same calm or non-calm
 * group by their NAMES phrases.
 */
package com.zaldera.mail.ui.common

import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_f_later
import com.zaldera.mail.ui.resources.c3_f_newsletters
import com.zaldera.mail.ui.resources.c3_f_rules
import com.zaldera.mail.ui.resources.c3_f_snooze
import com.zaldera.mail.ui.resources.c3_f_templates
import com.zaldera.mail.ui.resources.c3_f_themes
import com.zaldera.mail.ui.resources.pf2_f_follow
import com.zaldera.mail.ui.resources.pf2_f_piles
import com.zaldera.mail.ui.resources.pf2_f_screener
import com.zaldera.mail.ui.resources.pf2_f_trays
import org.jetbrains.compose.resources.StringResource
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.calm.CalmUpsellPreview
import com.zaldera.mail.ui.newsletters.NewsletterIcons
import com.zaldera.mail.ui.resources.c3_badge
import com.zaldera.mail.ui.resources.pf1_ups_also
import com.zaldera.mail.ui.resources.pf1_ups_later_1
import com.zaldera.mail.ui.resources.pf1_ups_later_2
import com.zaldera.mail.ui.resources.pf1_ups_later_3
import com.zaldera.mail.ui.resources.pf1_ups_later_text
import com.zaldera.mail.ui.resources.pf1_ups_not_now
import com.zaldera.mail.ui.resources.pf1_ups_see
import com.zaldera.mail.ui.resources.pf1_ups_snooze_1
import com.zaldera.mail.ui.resources.pf1_ups_snooze_2
import com.zaldera.mail.ui.resources.pf1_ups_snooze_3
import com.zaldera.mail.ui.resources.pf1_ups_snooze_text
import com.zaldera.mail.ui.resources.pf1_ups_sub
import com.zaldera.mail.ui.resources.pf1_ups_templates_text
import com.zaldera.mail.ui.resources.pf2_ups_also
import com.zaldera.mail.ui.resources.pf2_ups_follow_text
import com.zaldera.mail.ui.resources.pf2_ups_piles_text
import com.zaldera.mail.ui.resources.pf2_ups_screener_text
import com.zaldera.mail.ui.resources.pf2_ups_trays_text
import com.zaldera.mail.ui.resources.pf4_ups_1
import com.zaldera.mail.ui.resources.pf4_ups_2
import com.zaldera.mail.ui.resources.pf4_ups_3
import com.zaldera.mail.ui.resources.pf4_ups_text
import com.zaldera.mail.ui.resources.pf5_ups_1
import com.zaldera.mail.ui.resources.pf5_ups_2
import com.zaldera.mail.ui.resources.pf5_ups_3
import com.zaldera.mail.ui.resources.pf5_ups_row
import com.zaldera.mail.ui.resources.pf5_ups_text
import com.zaldera.mail.ui.resources.pf6_ups_text
import com.zaldera.mail.ui.rules.RulesIcon
import org.jetbrains.compose.resources.stringResource

/**
 * Maps each Pro feature to its upgrade-wall ability phrase and answers "may the user use it?".
 */
object ProGate {

    /**
     * The card looks these up with getValue for the shown feature and for every other entry of its
     * group, so any ProFeature entry missing here makes the card throw NoSuchElementException when
     * it renders.
     */
    val NAMES: Map<ProFeature, StringResource> = mapOf(
        ProFeature.TEMPLATES to Res.string.c3_f_templates,
        ProFeature.SEND_LATER to Res.string.c3_f_later,
        ProFeature.SNOOZE to Res.string.c3_f_snooze,
        ProFeature.RULES to Res.string.c3_f_rules,
        ProFeature.NEWSLETTERS to Res.string.c3_f_newsletters,
        ProFeature.THEMES to Res.string.c3_f_themes,
        ProFeature.SCREENER to Res.string.pf2_f_screener,
        ProFeature.TRAYS to Res.string.pf2_f_trays,
        ProFeature.PILES to Res.string.pf2_f_piles,
        ProFeature.FOLLOW_UP to Res.string.pf2_f_follow,
    )

    /**
     * An override for the Pro state, set via the `onebmail.pro` system property
     * ("pro" / "free"). `null` = no override → use the real entitlement.
     */
    fun forced(): Boolean? = when (System.getProperty("onebmail.pro")?.lowercase()) {
        "pro" -> true
        "free" -> false
        else -> null
    }

    /**
     * Whether the user may use [f]. A [forced] override wins; otherwise the
     * real entitlement. Default-deny: `false` when there is no controller or the
     * status hasn't been read.
     */
    fun allowed(f: ProFeature): Boolean =
        forced() ?: (AppPro.controller?.status?.value?.active == true)
}

/** Optional override of the Pro check; null = use [ProGate.forced] or the live Pro status. */
val LocalProGate = staticCompositionLocalOf<((ProFeature) -> Boolean)?> { null }

/** True when [f] is unlocked. */
@Composable
fun proAllowed(f: ProFeature): Boolean {
    // A supplied LocalProGate function wins over both the system property and the live status, and
    // its answer is returned as is.
    LocalProGate.current?.let { return it(f) }
    // The system property comes next, so "pro" or "free" decides before the live status is
    // consulted.
    ProGate.forced()?.let { return it }
    // collectAsState subscribes to the status, so the caller recomposes when the entitlement
    // changes; a missing controller or status gives false.
    val isActive = AppPro.controller?.status?.collectAsState()?.value?.active ?: false
    return isActive
}

/** True when [f] is locked and the user has Pro badges turned on. */
@Composable fun proBadgeVisible(f: ProFeature): Boolean =
    !proAllowed(f) && LocalServices.current.settings.values.collectAsState().value.showProBadges

/** The gold "Pro" pill. */
@Composable
fun ProBadge(modifier: Modifier = Modifier) {
    // The pill is drawn with a fill, a darker one-pixel border and a little padding on one shared
    // pill shape.
    Box(
        modifier.background(Color(0xFFFFC94D), OneBShapes.pill)
            .border(1.dp, Color(0xFFE9A300), OneBShapes.pill)
            .padding(horizontal = 7.dp, vertical = 1.dp),
    ) {
        // maxLines = 1 keeps the badge on one line when the label is long.
        OneBText(stringResource(Res.string.c3_badge), style = OneBTheme.typography.captionSmall.copy(fontWeight = FontWeight.Bold), color = Color(0xFF5A3A00), maxLines = 1)
    }
}

/** The upsell popup: a [ProUpsellCard] inside a menu. */
@Composable
fun ProUpsellMenu(
    expanded: Boolean,
    feature: ProFeature,
    onDismiss: () -> Unit,
    onSeePro: () -> Unit,
    /** Where the card appears. */
    anchor: MenuAnchor = MenuAnchor.Below(6.dp),
) {
    // The menu's 440 dp minimum width sits just under the card's 456 dp cap, so the card can use
    // nearly its full width.
    OneBMenu(expanded, onDismiss, anchor = anchor, minWidth = 440.dp) {
        // See Pro closes the menu before calling onSeePro, and the wrapper is remembered on the
        // scope and the callback so it is rebuilt only when either changes. Not now just
        // dismisses.
        ProUpsellCard(feature, onSeePro = remember(this, onSeePro) { { dismiss(); onSeePro() } }, onNotNow = dismiss)
    }
}

/** The Pro upsell card: gold star, feature name, per-feature blurb with up to three examples (from the
 *  user's own data where available), the other Pro features, and the See Pro / Not now buttons. */
@Composable
fun ProUpsellCard(
    feature: ProFeature,
    onSeePro: () -> Unit,
    onNotNow: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = OneBTheme.colors
    val typo = OneBTheme.typography
    // Per-feature copy, examples and icon. The Newsletters + Templates examples may be replaced with
    // rows from the user's own data in the rendering below.
    val text = when (feature) {
        // TEMPLATES and any feature not listed here fall through to the templates text in the else
        // branch.
        ProFeature.SNOOZE -> Res.string.pf1_ups_snooze_text
        ProFeature.SEND_LATER -> Res.string.pf1_ups_later_text
        ProFeature.RULES -> Res.string.pf4_ups_text
        ProFeature.SCREENER -> Res.string.pf2_ups_screener_text
        ProFeature.TRAYS -> Res.string.pf2_ups_trays_text
        ProFeature.PILES -> Res.string.pf2_ups_piles_text
        ProFeature.FOLLOW_UP -> Res.string.pf2_ups_follow_text
        ProFeature.THEMES -> Res.string.pf6_ups_text
        ProFeature.NEWSLETTERS -> Res.string.pf5_ups_text
        else -> Res.string.pf1_ups_templates_text
    }
    // Only SNOOZE, SEND_LATER, RULES and NEWSLETTERS get three generic rows. TEMPLATES is empty
    // because its rows come from the user's templates, and every other feature also gets no rows.
    val examples = when (feature) {
        ProFeature.SNOOZE -> listOf(Res.string.pf1_ups_snooze_1, Res.string.pf1_ups_snooze_2, Res.string.pf1_ups_snooze_3)
        ProFeature.SEND_LATER -> listOf(Res.string.pf1_ups_later_1, Res.string.pf1_ups_later_2, Res.string.pf1_ups_later_3)
        ProFeature.TEMPLATES -> emptyList()
        ProFeature.RULES -> listOf(Res.string.pf4_ups_1, Res.string.pf4_ups_2, Res.string.pf4_ups_3)
        ProFeature.NEWSLETTERS -> listOf(Res.string.pf5_ups_1, Res.string.pf5_ups_2, Res.string.pf5_ups_3)
        else -> emptyList()
    }
    // This icon marks every generic row and every newsletter row. Template rows use
    // ProIcons.Template directly.
    val exampleIcon = when (feature) {
        ProFeature.SNOOZE -> ProIcons.Snooze
        ProFeature.SEND_LATER -> FluentIcons.clock
        ProFeature.RULES -> RulesIcon
        ProFeature.NEWSLETTERS -> NewsletterIcons.Broom
        ProFeature.THEMES -> FluentIcons.paintBrush
        ProFeature.SCREENER -> CalmIcons.Screener
        ProFeature.TRAYS -> CalmIcons.Receipt
        ProFeature.PILES -> CalmIcons.ReplyLater
        ProFeature.FOLLOW_UP -> CalmIcons.Bell
        else -> ProIcons.Template
    }
    // The 456 dp cap keeps the card narrow when it is placed outside a menu.
    Column(modifier.widthIn(max = 456.dp).padding(horizontal = 10.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GoldStar()
            Spacer(Modifier.width(14.dp))
            Column {
                // The title is the feature's NAMES phrase, so an unmapped feature throws here.
                OneBText(stringResource(ProGate.NAMES.getValue(feature)), style = typo.subtitle, color = colors.text)
                OneBText(stringResource(Res.string.pf1_ups_sub), style = typo.body, color = colors.text3)
            }
        }
        Spacer(Modifier.height(12.dp))
        OneBText(stringResource(text), style = typo.bodyLarge, color = colors.text)
        Spacer(Modifier.height(12.dp))
        // Calm features show a preview of their screen, then the other calm features follow in prose.
        if (feature.calm) {
            // A calm feature shows this preview instead of an example box, because rows is empty
            // for it below.
            CalmUpsellPreview(feature)
            Spacer(Modifier.height(14.dp))
        }
        // The example box: Templates / Newsletters use the user's own data; Newsletters falls back to the
        // generic rows when no subscription is rarely opened. A calm feature skips the box.
        val rows: List<Pair<ImageVector, String>> = when {
            // Calm features return no rows, so the example box and its spacer are skipped.
            feature.calm -> emptyList()
            feature == ProFeature.TEMPLATES -> {
                // This takes up to three template names in list order. With five templates, only
                // the first three show. A missing pro service or no templates gives no rows, and
                // there is no generic fallback.
                val live = LocalServices.current.pro?.templates?.templates?.collectAsState()?.value.orEmpty().take(3)
                live.map { ProIcons.Template to it.name }
            }
            feature == ProFeature.NEWSLETTERS -> {
                // A missing service gives an empty list, which leads to the generic rows below.
                val subs = LocalServices.current.pro?.newsletters?.subscriptions?.collectAsState()?.value.orEmpty()
                // This keeps rarely opened subscriptions that have not been unsubscribed and ranks
                // them by perMonth. For example, values 12, 30, 4 and 20 show as 30, 20, 12.
                val used = subs.filter { it.rarelyOpened && !it.unsubscribed }
                    .sortedByDescending { it.perMonth }
                    .take(3)
                // If no subscription qualifies, the three generic newsletter examples are shown.
                // Otherwise each row formats name, monthly count and open percent.
                if (used.isEmpty()) examples.map { exampleIcon to stringResource(it) }
                else used.map { exampleIcon to stringResource(Res.string.pf5_ups_row, it.display, it.perMonth, it.openPercent) }
            }
            else -> examples.map { exampleIcon to stringResource(it) }
        }
        // With no rows, neither the box nor the spacer after it is drawn.
        if (rows.isNotEmpty()) {
            Column(
                Modifier.fillMaxWidth().background(colors.bgSubtle, OneBShapes.l)
                    .border(1.dp, colors.strokeSubtle, OneBShapes.l).padding(6.dp),
            ) {
                // Only the first row (i == 0) gets the card background and border, so it stands
                // out from the rest.
                rows.forEachIndexed { i, (icon, line) ->
                    Row(
                        Modifier.fillMaxWidth().height(38.dp)
                            .then(if (i == 0) Modifier.background(colors.bgCard, OneBShapes.control)
                                .border(1.dp, colors.strokeSubtle, OneBShapes.control) else Modifier)
                            .padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OneBIcon(icon, null, tint = colors.accentText, size = 16.dp)
                        Spacer(Modifier.width(10.dp))
                        // Rows are clipped to one line so the 38 dp row height holds.
                        OneBText(line, style = typo.body, color = colors.text, maxLines = 1)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
        }
        if (feature.calm) {
            // A calm feature lists the other calm features and a non-calm feature lists the other
            // non-calm ones, joined with " · ". For example, features A, B and C in one group with
            // A shown give "B · C".
            val others = ProFeature.entries.filter { it.calm && it != feature }
                .map { stringResource(ProGate.NAMES.getValue(it)) }
                .joinToString(" · ")
            OneBText(stringResource(Res.string.pf2_ups_also, others), style = typo.caption, color = colors.text3)
        } else {
            val others = ProFeature.entries.filter { it != feature && !it.calm }
                .map { stringResource(ProGate.NAMES.getValue(it)) }
                .joinToString(" · ")
            OneBText(stringResource(Res.string.pf1_ups_also, others), style = typo.caption, color = colors.text3)
        }
        Spacer(Modifier.height(14.dp))
        // See Pro uses the primary style and Not now the subtle style. Both callbacks come from
        // the caller.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OneBButton(stringResource(Res.string.pf1_ups_see), onSeePro, style = OneBButtonStyle.Primary)
            OneBButton(stringResource(Res.string.pf1_ups_not_now), onNotNow, style = OneBButtonStyle.Subtle)
        }
    }
}

/** The gold star marking the Pro card (gradient tile with a filled star). */
@Composable
fun GoldStar(size: Dp = 48.dp) {
    // The star is half the tile's size, so the default 48 dp tile holds a 24 dp star.
    Box(
        Modifier.size(size).background(
            Brush.linearGradient(listOf(Color(0xFFFFD465), Color(0xFFF2A60D))),
            OneBShapes.l,
        ),
        contentAlignment = Alignment.Center,
    ) { OneBIcon(FluentIcons.starFilled, null, size = size * 0.5f, tint = Color(0xFF6B4300)) }
}
