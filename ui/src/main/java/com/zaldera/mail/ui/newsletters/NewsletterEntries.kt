/*
 * Renders two Newsletters Pro entry points, a sidebar navigation item and a bar shown inside a
 * message, both of which disappear when the newsletters service is absent. Each entry reads
 * proAllowed and proBadgeVisible on its own. When the feature is allowed, a click opens the
 * subscriptions special view on MainState; otherwise it expands a local upsell menu whose "see
 * Pro" action switches the settings section to PRO. The bar looks up the message's subscription
 * through subscriptionOf, which watches the service's subscription list so the bar recomposes when
 * that list changes.
 */
package com.zaldera.mail.ui.newsletters

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.api.Subscription
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBNavItem
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.common.ProBadge
import com.zaldera.mail.ui.common.ProUpsellMenu
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.common.proBadgeVisible
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.SpecialView
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.reader.richText
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf5_bar_list
import com.zaldera.mail.ui.resources.pf5_see_all
import com.zaldera.mail.ui.resources.pf5_subscriptions
import com.zaldera.mail.ui.resources.rd_unsub_text
import com.zaldera.mail.ui.resources.rd_unsubscribe
import com.zaldera.mail.ui.settings.SettingsSection
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/**
 * Newsletters Pro UI entries: the subscriptions nav item and the in-message
 * newsletter bar. Both are gated on `services.pro?.newsletters`.
 */

// ── nav item ────────────────────────────────────────────────────

@Composable
fun SubscriptionsNavItem(state: MainState) {
    // The early return means nothing at all is emitted without the service, rather than a disabled
    // item.
    LocalServices.current.pro?.newsletters ?: return
    // The two flags are computed separately, so the badge can show whether or not clicking opens
    // the view.
    val allowed = proAllowed(ProFeature.NEWSLETTERS)
    val showBadge = proBadgeVisible(ProFeature.NEWSLETTERS)
    // This flag survives recomposition and belongs to this item alone. It is set by a click or the
    // hook below and cleared only by onDismiss.
    var showUpsell by remember { mutableStateOf(false) }
    // Debug hook: opens the upsell menu shortly after first composition.
    LaunchedEffect(Unit) {
        if (System.getProperty("onebmail.shotPro") == "news-upsell") {
            // Keyed on Unit, the effect runs once per entry into composition, so the menu opens at
            // most once per appearance of the item.
            delay(900)
            showUpsell = true
        }
    }
    Box {
        OneBNavItem(
            label = stringResource(Res.string.pf5_subscriptions),
            icon = NewsletterIcons.Broom,
            selected = state.special == SpecialView.SUBSCRIPTIONS && state.search == null,
            onClick = {
                if (allowed) state.openSpecial(SpecialView.SUBSCRIPTIONS) else showUpsell = true
            },
            height = 28.dp,
        )
        // The badge is overlaid on the item, inset 14dp from the Box's end edge, not laid out
        // beside it.
        if (showBadge) ProBadge(Modifier.align(Alignment.CenterEnd).padding(end = 14.dp))
        // The menu is composed only while the feature is not allowed, so showUpsell has a visible
        // effect only then.
        if (!allowed) {
            ProUpsellMenu(
                expanded = showUpsell,
                feature = ProFeature.NEWSLETTERS,
                onDismiss = { showUpsell = false },
                onSeePro = { state.settingsSection = SettingsSection.PRO },
            )
        }
    }
}

// ── in-message bar ──────────────────────────────────────────────

/** The subscription whose account and sender address match [m], or null. */
@Composable
fun subscriptionOf(m: MessageSummary): Subscription? {
    // Returns null when the service is absent. collectAsState subscribes to the list, so callers
    // recompose when subscriptions change.
    val newsletters = LocalServices.current.pro?.newsletters ?: return null
    val all by newsletters.subscriptions.collectAsState()
    // The first match wins. The account id must match exactly, while addresses that differ only in
    // letter case still match.
    return all.firstOrNull {
        it.accountId == m.accountId && it.fromAddress.equals(m.from.email, ignoreCase = true)
    }
}

/**
 * The in-message newsletter bar: shows the monthly count for a known
 * subscription (or a generic unsubscribe hint) with an unsubscribe button and,
 * when Newsletters Pro is available, a link to the subscriptions view.
 */
@Composable
fun NewsletterBar(
    message: MessageSummary,
    onUnsubscribe: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = OneBTheme.colors
    val typography = OneBTheme.typography
    val services = LocalServices.current
    val mainState = LocalMainState.current
    // This is null either when there is no service or when nothing matches, and both cases lead to
    // the generic hint below.
    val subscription = subscriptionOf(message)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.accentTint, OneBShapes.xl)
            .padding(start = 14.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OneBIcon(
                icon = FluentIcons.mailInboxDismiss,
                contentDescription = null,
                size = 18.dp,
                tint = colors.accentText,
            )
            Spacer(Modifier.width(10.dp))
            // A matched subscription with perMonth 0 also falls back to the generic text. With
            // perMonth 3 the bar uses pf5_bar_list with 3; with 0 it uses rd_unsub_text with the
            // sender's display name.
            val text = subscription?.takeIf { it.perMonth > 0 }?.let {
                stringResource(Res.string.pf5_bar_list, it.perMonth)
            } ?: stringResource(Res.string.rd_unsub_text, message.from.display)
            OneBText(
                richText(text),
                modifier = Modifier.weight(1f),
                style = typography.caption,
                color = colors.text2,
            )
            // The button appears whether or not a subscription matched or Pro is available; the
            // caller decides what unsubscribing does.
            OneBButton(
                stringResource(Res.string.rd_unsubscribe),
                onClick = onUnsubscribe,
                modifier = Modifier.height(32.dp),
                style = OneBButtonStyle.Standard,
            )
        }
        // Link to the subscriptions view, or the upsell when Pro isn't allowed.
        val newsletters = services.pro?.newsletters
        // LocalMainState can be null, so a bar shown outside the main screen gets no link even
        // when the service exists.
        if (newsletters != null && mainState != null) {
            val allowed = proAllowed(ProFeature.NEWSLETTERS)
            val showBadge = proBadgeVisible(ProFeature.NEWSLETTERS)
            // Because it is remembered inside this branch, the flag is lost whenever the branch
            // leaves composition.
            var showUpsell by remember { mutableStateOf(false) }
            // The 28dp start padding equals the 18dp icon plus the 10dp spacer, so the link lines
            // up under the bar text.
            Box(modifier = Modifier.padding(start = 28.dp, top = 2.dp)) {
                val src = rememberSource()
                val ctaMod = Modifier
                    .fluentClickable(src) {
                        if (allowed) mainState.openSpecial(SpecialView.SUBSCRIPTIONS)
                        else showUpsell = true
                    }
                    .padding(vertical = 3.dp)
                Row(modifier = ctaMod, verticalAlignment = Alignment.CenterVertically) {
                    OneBText(
                        stringResource(Res.string.pf5_see_all),
                        maxLines = 1,
                        style = typography.caption.copy(fontWeight = FontWeight.SemiBold),
                        color = colors.accentText,
                    )
                    // The 8dp gap is added only together with the badge, so the link text has no
                    // trailing space when the badge is hidden.
                    if (showBadge) {
                        Spacer(Modifier.width(8.dp))
                        ProBadge()
                    }
                }
                // The gating matches the nav item: the menu exists only while the feature is not
                // allowed.
                if (!allowed) {
                    ProUpsellMenu(
                        expanded = showUpsell,
                        feature = ProFeature.NEWSLETTERS,
                        onDismiss = { showUpsell = false },
                        onSeePro = { mainState.settingsSection = SettingsSection.PRO },
                    )
                }
            }
        }
    }
}
