package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.api.ReturnedItem
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.ProDateTimeDialog
import com.zaldera.mail.ui.common.ProIcons
import com.zaldera.mail.ui.common.ProTime
import com.zaldera.mail.ui.common.ProUpsellMenu
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_back_at
import com.zaldera.mail.ui.resources.pf1_back_away
import com.zaldera.mail.ui.resources.pf1_back_early
import com.zaldera.mail.ui.resources.pf1_snz_confirm
import com.zaldera.mail.ui.resources.pf1_snz_h
import com.zaldera.mail.ui.settings.SettingsSection
import org.jetbrains.compose.resources.stringResource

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
        val pend = state.pendingSnooze ?: return@LaunchedEffect
        // Cleared before snoozing: the key change relaunches this effect, which then returns at
        // once, so the same snooze is never applied twice.
        state.pendingSnooze = null
        actions.snooze(pend.first, pend.second, pend.third)
    }
    // Preset menu for Pro users, the upsell menu otherwise.
    if (allowed) {
        val mvm = menuReq
        // Shown only while a snooze request exists; dismissing clears it. When closed, the anchor
        // falls back to IntOffset.Zero.
        OneBMenu(
            mvm != null,
            { state.snoozeRequest = null },
            MenuAnchor.AtPoint(mvm?.position ?: IntOffset.Zero),
            360.dp
        ) {
            // Content is built only with a request, since the menu may still compose after the
            // request is cleared.
            if (mvm != null) {
                snoozeMenuContent(mvm, actions, state, this)
            }
        }
    } else {
        // Dismissing clears the request; the upgrade action opens the Pro settings section instead
        // of snoozing.
        ProUpsellMenu(
            menuReq != null, ProFeature.SNOOZE,
            { state.snoozeRequest = null },
            { state.settingsSection = SettingsSection.PRO },
            MenuAnchor.AtPoint(menuReq?.position ?: IntOffset.Zero))
    }
    // Custom date and time chooser.
    val chooseReq = state.snoozeChoose
    if (chooseReq != null) {
        val cv = chooseReq
        val sv by svc.settings.values.collectAsState()
        val now = svc.clock.instant()
        // Pre-fill: the existing snooze time when there is one, else the
        // first preset that is not later today.
        val existing = snoozedItems()
            .firstOrNull { it.conversationId == cv.id }?.until
        // Relies on ProTime.snooze returning at least one preset that is not LATER_TODAY; first
        // throws otherwise.
        val preset = existing ?: ProTime.snooze(
            now.atZone(svc.clock.zone), sv
        ).first { it.kind != ProTime.Quick.Kind.LATER_TODAY }.at
        ProDateTimeDialog(
            stringResource(Res.string.pf1_snz_h), ProIcons.Snooze,
            stringResource(Res.string.pf1_snz_confirm), preset, now,
            svc.clock.zone, { state.snoozeChoose = null },
            { at -> snoozeChooseConfirm(state, actions, cv, sv, at) })
    }
}

/**
 * Chip text follows the return reason. LATE and ON_TIME show the snooze time as hours and minutes
 * in the clock's zone.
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
