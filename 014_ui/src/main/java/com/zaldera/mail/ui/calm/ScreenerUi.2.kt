package com.zaldera.mail.ui.calm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBNavItem
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.ui.common.ProBadge
import com.zaldera.mail.ui.common.ProUpsellMenu
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.common.proBadgeVisible
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.SpecialView
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2_f_screener
import com.zaldera.mail.ui.settings.SettingsSection
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

// ── Sidebar entry with the waiting badge ─────────────────────────────────────

/** "Screener" row in the sidebar, with a count when addresses await a decision. */
@Composable
fun ScreenerNavItem(state: MainState) {
    val services = LocalServices.current
    // Without the screener service nothing is drawn, and none of the effects below are registered.
    services.pro?.inbox?.screener ?: return
    val allowed = proAllowed(ProFeature.SCREENER)
    val settings by services.settings.values.collectAsState()
    // Both Pro access and the setting are needed, so a non-Pro user with the setting still on sees
    // no count and no emphasised label.
    val configured = allowed && settings.inboxPro.screener
    val waiting = screenerWaiting().size
    // Upsell explaining the gate on non-Pro.
    val upsell = remember { mutableStateOf(false) }
    // Screenshot-only: open the Pro upsell on the pitch page so it can be captured.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this check runs once each time the item enters the composition.
        if (System.getProperty("onebmail.shotPro") == "screener-upsell") {
            delay(900)
            upsell.value = true
        }
    }
    // A pending request to open the screener selects the view.
    val request = CalmUi.openScreener
    // The flag is read again and cleared before the view opens, so one request opens it only once.
    // Keying on the captured value starts this again whenever the request changes.
    LaunchedEffect(request) { if (CalmUi.openScreener) { CalmUi.openScreener = false; state.openSpecial(SpecialView.SCREENER) } }
    // Clears the setup dialog flag when the item leaves the composition.
    DisposableEffect(Unit) { onDispose { CalmUi.setupOpen = false } }
    Box {
        // The 28 dp end padding keeps the label clear of the 22 dp badge or Pro badge drawn 14 dp
        // from the end.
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
            // This shares its slot with the count circle. The two never show together, because the
            // count needs `allowed` and this needs its opposite.
            ProBadge(Modifier.align(Alignment.CenterEnd).padding(end = 14.dp))
        }
        // The count appears only while the screener is on and addresses are waiting.
        if (configured && waiting > 0) {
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
            // Clicks set the upsell flag only when not allowed, so skipping the menu otherwise
            // loses nothing.
            ProUpsellMenu(
                expanded = upsell.value,
                feature = ProFeature.SCREENER,
                onDismiss = { upsell.value = false },
                onSeePlans = { state.settingsSection = SettingsSection.PRO },
                anchor = MenuAnchor.Below(4.dp),
            )
        }
    }
    // Setup dialog, shown while requested and allowed.
    if (CalmUi.setupOpen && allowed) ScreenerSetupDialog { CalmUi.setupOpen = false }
}
