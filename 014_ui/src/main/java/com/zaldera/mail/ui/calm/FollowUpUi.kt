package com.zaldera.mail.ui.calm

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

private val NO_FOLLOW = MutableStateFlow<List<FollowUpItem>>(emptyList())

/**
 * "Remind me" button for the message being composed. Tap opens a menu of presets plus
 * a date & time picker; without Pro it opens an upsell menu instead. Renders nothing
 * when no follow-up service is available.
 */
@Composable
fun RemindMeButton(st: ComposeState) {
    val svc = LocalServices.current
    // With no follow-up service the button renders nothing at all.
    val service = FollowUps.service() ?: return
    val allowed = proAllowed(ProFeature.FOLLOW_UP)
    val plan = FollowUps.planOf(st)
    // The menu starts open when the onebmail.shotPro property is "follow-menu" or "follow-free",
    // so on first composition either the preset menu or the upsell menu is shown, depending on
    // whether Pro is allowed.
    var open by androidx.compose.runtime.remember { mutableStateOf(
        System.getProperty("onebmail.shotPro") == "follow-menu" ||
            System.getProperty("onebmail.shotPro") == "follow-free") }
    var choose by androidx.compose.runtime.remember { mutableStateOf(false) }
        val mainState = LocalMainState.current
        val now = svc.clock.instant()
        val zone = svc.clock.zone
        val locale = Locale.getDefault()
        // Keyed on Unit, so this runs once each time the button enters composition. It seeds a
        // three-day plan only when none is set, so an existing reminder is never overwritten.
        androidx.compose.runtime.LaunchedEffect(Unit) {
            if (System.getProperty("onebmail.shotPro") == "follow-set" && plan.value == null)
                plan.value = FollowUpPlan(afterDays = 3)
        }
        val p = plan.value

        Box {
            // The label shows the due time computed from now at this composition.
            val label = if (p == null) stringResource(Res.string.pf2d_remind_me)
            else stringResource(Res.string.pf2d_reminder_at,
                FollowUps.shortWhen(service.dueFor(now, p), now, zone, locale))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OneBButton(
                    text = label,
                    onClick = { open = true },
                    style = if (p != null) OneBButtonStyle.Subtle else OneBButtonStyle.Ghost,
                    startIcon = CalmIcons.Bell,
                    tint = if (p != null) OneBTheme.colors.accentText else null,
                )
                // The badge appears only without Pro, and only while proBadgeVisible allows it.
                if (!allowed && proBadgeVisible(ProFeature.FOLLOW_UP))
                    ProBadge(Modifier.padding(start = 2.dp))
            }
            if (allowed) {
                OneBMenu(open = open, onDismiss = { open = false },
                    anchor = MenuAnchor.Below(), minWidth = 420.dp) {
                    // The clock is read again here so preset labels use the time when the menu
                    // content composes, not the button's earlier now.
                    val clock = LocalServices.current.clock
                    val menuNow = clock.instant()
                    val menuZone = clock.zone
                    val menuLocale = Locale.getDefault()
                    suggestedPlans(menuNow, menuZone).forEach { preset ->
                        OneBMenuItem(
                            text = "${preset.label} · ${FollowUps.shortWhen(
                                service.dueFor(menuNow, preset), menuNow, menuZone, menuLocale)}",
                            onClick = { FollowUps.apply(st, preset) },
                            icon = CalmIcons.Bell,
                        )
                    }
                    // Clear is offered only when a reminder is set.
                    if (p != null) {
                        OneBMenuDivider()
                        OneBMenuItem(stringResource(Res.string.pf2d_clear_reminder),
                            onClick = { plan.value = null },
                            icon = CalmIcons.Close)
                    }
                    OneBMenuDivider()
                    OneBMenuItem(stringResource(Res.string.pf2d_pick_datetime),
                        onClick = { choose = true },
                        icon = CalmIcons.Bell,
                    )
                }
            } else {
                // Recording a try also closes the menu.
                ProUpsellMenu(
                    open = open,
                    feature = ProFeature.FOLLOW_UP,
                    onDismiss = { open = false },
                    onTried = { mainState.recordProTried(ProFeature.FOLLOW_UP); open = false },
                )
            }
        }

        // choose is set only from the Pro menu's date & time item. The picker starts three days
        // after now, computed through the same dueFor as the presets.
        if (choose) {
            ProDateTimeDialog(
                title = stringResource(Res.string.pf2d_menu_h),
                subtitleIcon = CalmIcons.Bell,
                subtitleText = stringResource(Res.string.pf2d_remind_me),
                initial = service.dueFor(now, FollowUpPlan(afterDays = 3)),
                now = now, zone = zone,
                onDismiss = { choose = false },
                onCommit = { at ->
                    plan.value = FollowUpPlan(atInstant = at.toEpochMilli())
                    choose = false
                },
            )
        }
}
