/*
 * Renders the Pro licence part of settings, plus a Free-user invite card and a navigation badge
 * that other screens can place. ProSection collects the controller's status and flow StateFlows
 * and composes either the active layout (licence banner and licence rows) or the inactive one
 * (activation cards). Both layouts pass the same flow to FlowPanel, so flow changes started by
 * their buttons show up there. The inactive layout owns the key, paste-verdict and redeem-code
 * states: each key edit runs a live controller.check, and an Activate verdict overrides that check
 * until the next edit. Layout helpers such as Card, Group, GroupRow, RowIcon and FlowLine share a
 * 46.dp text indent, and the private formatters turn ISO dates and epoch milliseconds into
 * localized text, falling back to raw or empty text when conversion fails.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.zaldera.mail.designsystem.OneBSwitch
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.GoldStar
import com.zaldera.mail.ui.main.LocalMainState
import kotlinx.coroutines.launch
import com.zaldera.mail.ui.resources.c3_active_title
import com.zaldera.mail.ui.resources.c3_licensed_to
import com.zaldera.mail.ui.resources.c3_lifetime
import com.zaldera.mail.ui.resources.c3_until
import com.zaldera.mail.ui.resources.c3_licence_id
import com.zaldera.mail.ui.resources.c3_licence_h
import com.zaldera.mail.ui.resources.c3_account_row
import com.zaldera.mail.ui.resources.c3_account_row_sub
import com.zaldera.mail.ui.resources.c3_devices_in_use
import com.zaldera.mail.ui.resources.c3_key_row
import com.zaldera.mail.ui.resources.c3_key_row_sub
import com.zaldera.mail.ui.resources.c3_last_checked
import com.zaldera.mail.ui.resources.c3_last_checked_sub
import com.zaldera.mail.ui.resources.c3_never_checked
import com.zaldera.mail.ui.resources.c3_early_title
import com.zaldera.mail.ui.resources.c3_early_sub
import com.zaldera.mail.ui.resources.c3_deactivate_title
import com.zaldera.mail.ui.resources.c3_deactivate_sub
import com.zaldera.mail.ui.resources.c3_deactivate_sub_key
import com.zaldera.mail.ui.resources.c3_deactivate
import com.zaldera.mail.ui.resources.c3_included_h
import com.zaldera.mail.ui.resources.c3_badges_title
import com.zaldera.mail.ui.resources.c3_badges_sub
import com.zaldera.mail.ui.resources.pf1_ups_see
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.zaldera.mail.ui.common.AppPro
import com.zaldera.mail.ui.common.ProController
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_f_later
import com.zaldera.mail.ui.resources.c3_f_later_sub
import com.zaldera.mail.ui.resources.c3_f_newsletters
import com.zaldera.mail.ui.resources.c3_f_newsletters_sub
import com.zaldera.mail.ui.resources.c3_f_rules
import com.zaldera.mail.ui.resources.c3_f_rules_sub
import com.zaldera.mail.ui.resources.c3_f_snooze
import com.zaldera.mail.ui.resources.c3_f_snooze_sub
import com.zaldera.mail.ui.resources.c3_f_templates
import com.zaldera.mail.ui.resources.c3_f_templates_sub
import com.zaldera.mail.ui.resources.c3_f_themes
import com.zaldera.mail.ui.resources.c3_f_themes_sub
import com.zaldera.mail.ui.resources.c3_lead
import com.zaldera.mail.ui.resources.c3_lead_active
import com.zaldera.mail.ui.resources.c3_title
import com.zaldera.mail.ui.resources.pf2_f_follow
import com.zaldera.mail.ui.resources.pf2_f_follow_sub
import com.zaldera.mail.ui.resources.pf2_f_piles
import com.zaldera.mail.ui.resources.pf2_f_piles_sub
import com.zaldera.mail.ui.resources.pf2_f_screener
import com.zaldera.mail.ui.resources.pf2_f_screener_sub
import com.zaldera.mail.ui.resources.pf2_f_trays
import com.zaldera.mail.ui.resources.pf2_f_trays_sub
import org.jetbrains.compose.resources.stringResource
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.ProFlow
import com.zaldera.mail.ui.resources.c3_cancel
import com.zaldera.mail.ui.resources.c3_device_sub
import com.zaldera.mail.ui.resources.c3_device_title
import com.zaldera.mail.ui.resources.c3_done_free
import com.zaldera.mail.ui.resources.c3_done_pro
import com.zaldera.mail.ui.resources.c3_wait_browser
import com.zaldera.mail.ui.resources.c3_wait_browser_sub
import com.zaldera.mail.ui.resources.c3_working
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.ui.resources.c3_err_already_redeemed
import com.zaldera.mail.ui.resources.c3_err_bad_licence
import com.zaldera.mail.ui.resources.c3_err_code_expired
import com.zaldera.mail.ui.resources.c3_err_code_used_up
import com.zaldera.mail.ui.resources.c3_err_denied
import com.zaldera.mail.ui.resources.c3_err_device_limit
import com.zaldera.mail.ui.resources.c3_err_expired
import com.zaldera.mail.ui.resources.c3_err_invalid_code
import com.zaldera.mail.ui.resources.c3_err_not_entitled
import com.zaldera.mail.ui.resources.c3_err_offline
import com.zaldera.mail.ui.resources.c3_err_rate_limited
import com.zaldera.mail.ui.resources.c3_err_server
import com.zaldera.mail.ui.common.ProKeyCheck
import com.zaldera.mail.ui.resources.c3_key_bad
import com.zaldera.mail.ui.resources.c3_key_expired
import com.zaldera.mail.ui.resources.c3_key_malformed
import com.zaldera.mail.ui.resources.c3_key_product
import com.zaldera.mail.ui.resources.c3_key_revoked
import com.zaldera.mail.ui.resources.c3_key_valid
import com.zaldera.mail.ui.resources.c3_key_valid_anon
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import com.zaldera.mail.ui.resources.c3_feature_icons
import com.zaldera.mail.ui.resources.c3_feature_signatures
import com.zaldera.mail.ui.resources.c3_feature_snooze
import com.zaldera.mail.ui.resources.c3_feature_stats
import com.zaldera.mail.ui.resources.c3_feature_storage
import com.zaldera.mail.ui.resources.c3_feature_themes
import com.zaldera.mail.ui.resources.c3_hero_text
import com.zaldera.mail.ui.resources.c3_hero_title
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.draw.drawBehind
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberSource
import androidx.compose.runtime.remember
import com.zaldera.mail.ui.resources.c3_badge
import com.zaldera.mail.ui.resources.c3_remove_key
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.MutableState
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.ui.resources.c3_account_sub
import com.zaldera.mail.ui.resources.c3_account_title
import com.zaldera.mail.ui.resources.c3_other_device
import com.zaldera.mail.ui.resources.c3_sign_in
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import com.zaldera.mail.designsystem.OneBTextField
import com.zaldera.mail.ui.resources.c3_activate
import com.zaldera.mail.ui.resources.c3_paste_sub
import com.zaldera.mail.ui.resources.c3_paste_title
import com.zaldera.mail.ui.reader.SystemActions
import com.zaldera.mail.ui.resources.c3_check_now
import com.zaldera.mail.ui.resources.c3_copied
import com.zaldera.mail.ui.resources.c3_copy_key
import com.zaldera.mail.ui.resources.c3_manage_devices
import com.zaldera.mail.ui.resources.c3_ok
import com.zaldera.mail.ui.resources.c3_open_link
import androidx.compose.runtime.mutableStateOf
import com.zaldera.mail.ui.common.ProStatus
import com.zaldera.mail.ui.resources.c3_activate_h
import com.zaldera.mail.ui.resources.c3_foot
import com.zaldera.mail.ui.resources.c3_foot_link
import com.zaldera.mail.ui.resources.c3_page_error
import com.zaldera.mail.ui.resources.c3_page_ok
import com.zaldera.mail.ui.resources.c3_privacy
import com.zaldera.mail.ui.resources.c3_problem_expired
import com.zaldera.mail.ui.resources.c3_problem_revoked
import androidx.compose.foundation.layout.widthIn
import com.zaldera.mail.ui.resources.c3_code_sub
import com.zaldera.mail.ui.resources.c3_code_title
import com.zaldera.mail.ui.resources.c3_redeem

/**
 * Ten feature entries, each a title string resource paired with its subtitle resource by `to`; the
 * six short labels drawn by FeatureGrid come from separate c3_feature_* resources, not from this
 * list.
 */
private val FEATURES = listOf(
    Res.string.c3_f_templates to Res.string.c3_f_templates_sub,
    Res.string.c3_f_later to Res.string.c3_f_later_sub,
    Res.string.c3_f_snooze to Res.string.c3_f_snooze_sub,
    Res.string.c3_f_rules to Res.string.c3_f_rules_sub,
    Res.string.c3_f_newsletters to Res.string.c3_f_newsletters_sub,
    Res.string.c3_f_themes to Res.string.c3_f_themes_sub,
    Res.string.pf2_f_screener to Res.string.pf2_f_screener_sub,
    Res.string.pf2_f_trays to Res.string.pf2_f_trays_sub,
    Res.string.pf2_f_piles to Res.string.pf2_f_piles_sub,
    Res.string.pf2_f_follow to Res.string.pf2_f_follow_sub,
)

/** Settings section for Pro, showing the active or inactive state; nothing without a controller. */
@Composable
fun ProSection(controller: ProController? = AppPro.controller) {
    // AppPro.controller is read as the default argument on each call without an explicit
    // controller, so the whole section disappears while none is set.
    if (controller == null) return
    // Both values come from StateFlows, so any status or flow change recomposes this section.
    // Until the first status is read the section renders nothing, as without a controller.
    val status = controller.status.collectAsState().value ?: return
    // The flow is passed unchanged to whichever layout is composed, and both draw it through
    // FlowPanel, where Idle draws nothing.
    val flow by controller.flow.collectAsState()

    SectionTitle(
        stringResource(Res.string.c3_title),
        stringResource(if (status.active) Res.string.c3_lead_active else Res.string.c3_lead),
    )
    // Only one layout is composed at a time. When Pro turns active, the key, verdict and code
    // states remembered inside InactivePro are dropped, and they start fresh if Pro turns inactive
    // again.
    if (status.active) ActivePro(controller, status, flow) else InactivePro(controller, status, flow)
    // The badge switch is composed after either layout, so it is shown whether Pro is active or
    // not.
    ProBadgesToggle()
}

/**
 * Pro is active: a banner naming the licence, the flow panel while a re-check runs, the licence
 * rows (account and devices, key copy, last check, early access, deactivate) and what's included.
 */
@Composable
private fun ActivePro(c: ProController, s: ProStatus, flow: ProFlow) {
    val colors = OneBTheme.colors
    // A null name or e-mail is dropped; with neither, the "licensed to" part is left out.
    val who = listOfNotNull(s.name, s.email).joinToString(" · ").ifEmpty { null }
    // The expiry part is always present (the lifetime text when expires is null, the formatted
    // date otherwise), so parts is never empty. For example, a name with no e-mail, no expiry and
    // no licence id joins to the licensed-to text and the lifetime text, with one ' · ' between
    // them.
    val parts = listOfNotNull(
        who?.let { stringResource(Res.string.c3_licensed_to, it) },
        if (s.expires == null) stringResource(Res.string.c3_lifetime) else stringResource(Res.string.c3_until, formatDate(s.expires)),
        s.licenceId?.let { stringResource(Res.string.c3_licence_id, it) },
    )
    // The border is the success colour at 35% opacity over the success tint, the same scheme
    // Notice uses with its own tint.
    Row(
        Modifier.fillMaxWidth().background(colors.successTint, OneBShapes.xl)
            .border(1.dp, colors.success.copy(alpha = 0.35f), OneBShapes.xl)
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 54.dp success-coloured tile holding a 28.dp white checkmark, the same sizes as the
        // star tile in Hero.
        Box(Modifier.size(54.dp).background(colors.success, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            OneBIcon(FluentIcons.checkmark, null, size = 28.dp, tint = Color.White)
        }
        Spacer(Modifier.width(18.dp))
        Column(Modifier.weight(1f)) {
            OneBText(stringResource(Res.string.c3_active_title), style = OneBTheme.typography.subtitle, color = colors.text)
            OneBText(parts.joinToString(" · "), Modifier.padding(top = 2.dp), style = OneBTheme.typography.body, color = colors.text2)
        }
    }
    // The flow panel sits between the banner and the licence rows and takes no space while the
    // flow is Idle.
    FlowPanel(c, flow)
    Spacer(Modifier.height(26.dp))
    SubTitle(stringResource(Res.string.c3_licence_h))
    // The copy button shows "Copied" for two seconds.
    val copied = remember { mutableStateOf(false) }
    // Keyed on the flag itself, so Compose cancels and relaunches the effect each time copied
    // changes, including when it goes back to false. Copying again while the flag is still true
    // changes nothing and does not restart the effect.
    LaunchedEffect(copied.value) { resetActiveProCopied(copied) }
    Group {
        // The account row needs both a sign-in activation and a known account e-mail. Its divider
        // is emitted with it, so when the row is missing the key row is not preceded by a
        // hairline.
        if (s.viaAccount && s.accountEmail != null) {
            // The first part is always present, with a dash when activatedAt is null. The devices
            // part is added only when both counts are known; for example, devicesUsed 2 and
            // devicesMax 3 append ' · ' and the devices-in-use text built from 2 and 3.
            val sub = listOfNotNull(
                stringResource(Res.string.c3_account_row_sub, s.accountEmail, s.activatedAt?.let { formatDay(it) } ?: "—"),
                if (s.devicesUsed != null && s.devicesMax != null) stringResource(Res.string.c3_devices_in_use, s.devicesUsed, s.devicesMax) else null,
            ).joinToString(" · ")
            // The trailing button opens the account through the controller.
            GroupRow(FluentIcons.person, stringResource(Res.string.c3_account_row), sub) { activeProManageDevicesButton(c) }
            GroupDivider()
        }
        // The key row is always shown. Its copy button sets the copied flag that the effect above
        // watches and that the button's own label reads.
        GroupRow(FluentIcons.key, stringResource(Res.string.c3_key_row), stringResource(Res.string.c3_key_row_sub)) {
            activeProCopyButton(c, copied)
        }
        GroupDivider()
        // With no recorded check the row shows the never-checked text. Otherwise the millisecond
        // timestamp goes through formatTime, which gives empty text if it cannot be converted.
        GroupRow(
            FluentIcons.clock,
            stringResource(Res.string.c3_last_checked),
            s.lastChecked?.let { stringResource(Res.string.c3_last_checked_sub, formatTime(it)) }
                ?: stringResource(Res.string.c3_never_checked),
        ) { activeProCheckNowButton(c) }
        // Early access is offered only for activations made through an account; a key-only licence
        // never shows the switch.
        if (s.viaAccount) {
            GroupDivider()
            GroupRow(FluentIcons.arrowDownload, stringResource(Res.string.c3_early_title), stringResource(Res.string.c3_early_sub)) {
                // The switch position comes from s.earlyAccess, so it moves only once the
                // controller publishes a status with the new value.
                OneBSwitch(s.earlyAccess, { activeProSetEarlyAccess(c, it) })
            }
        }
        GroupDivider()
        // Deactivation is always offered, with a subtitle that differs between account and key
        // activations. The click lambda is remembered per controller, so the button keeps one
        // instance across recompositions.
        GroupRow(
            FluentIcons.arrowForward,
            stringResource(Res.string.c3_deactivate_title),
            stringResource(if (s.viaAccount) Res.string.c3_deactivate_sub else Res.string.c3_deactivate_sub_key),
        ) { OneBButton(stringResource(Res.string.c3_deactivate), remember(c) { { c.deactivate() } }) }
    }
    Spacer(Modifier.height(26.dp))
    SubTitle(stringResource(Res.string.c3_included_h))
    // Reuses Hero's FeatureGrid, with checkmarks in the success colour instead of accent stars.
    Card { FeatureGrid(FluentIcons.checkmark, colors.success) }
}

/** The "show Pro badges" switch: marks locked Pro features with a badge. */
@Composable
private fun ProBadgesToggle() {
    val services = LocalServices.current
    // settings is a StateFlow snapshot, so the switch shows the stored value and moves only after
    // the update below is written and the flow emits again.
    val settings by services.settings.values.collectAsState()
    val scope = rememberCoroutineScope()
    Spacer(Modifier.height(26.dp))
    ToggleRow(FluentIcons.star, stringResource(Res.string.c3_badges_title), stringResource(Res.string.c3_badges_sub)) {
        // The update runs in the composition's coroutine scope, which is cancelled if the toggle
        // leaves the composition before the update finishes.
        OneBSwitch(settings.showProBadges, { on -> scope.launch { updateProBadges(services, on) } })
    }
}

/** A small card inviting a Free user to Pro: the gold star, [text] and a "See Pro" button. */
@Composable
fun ProInviteCard(text: String) {
    val colors = OneBTheme.colors
    // LocalMainState can be null, which the condition below checks before offering the button.
    val main = LocalMainState.current
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp).background(colors.bgSubtle, OneBShapes.xl)
            .border(1.dp, colors.strokeSubtle, OneBShapes.xl)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GoldStar(32.dp)
        Spacer(Modifier.width(14.dp))
        OneBText(text, Modifier.weight(1f), style = OneBTheme.typography.body, color = colors.text)
        // Without a main window (and so no settings dialog to switch) the card only informs.
        if (main != null && AppPro.controller != null) {
            Spacer(Modifier.width(14.dp))
            // Setting the main state's settings section to PRO switches the settings view to the
            // Pro section. The controller check above hides the button whenever that section would
            // render nothing.
            OneBButton(stringResource(Res.string.pf1_ups_see), { main.settingsSection = SettingsSection.PRO }, style = OneBButtonStyle.Primary)
        }
    }
}

/**
 * Shows the current state of the Pro flow: progress, the browser wait, the device code to
 * enter, the result or the failure.
 */
@Composable
private fun FlowPanel(c: ProController, flow: ProFlow) {
    val colors = OneBTheme.colors
    // animateContentSize animates height changes as the flow moves between states, for example
    // from the one-line Working row to the taller device-code card, or back to no content at Idle.
    Box(Modifier.animateContentSize()) {
        // Idle draws nothing. Every other state carries a Cancel button that calls cancelFlow,
        // including the finished Done and Failed states.
        when (flow) {
            ProFlow.Idle -> {}
            ProFlow.Working -> FlowLine(
                FluentIcons.arrowSync,
                stringResource(Res.string.c3_working),
                null,
                colors.text2,
            ) {
                OneBButton(stringResource(Res.string.c3_cancel), onClick = { c.cancelFlow() }, style = OneBButtonStyle.Subtle)
            }
            is ProFlow.Browser -> FlowLine(
                FluentIcons.globe,
                stringResource(Res.string.c3_wait_browser),
                stringResource(Res.string.c3_wait_browser_sub),
                colors.accentText,
            ) {
                OneBButton(stringResource(Res.string.c3_cancel), onClick = { c.cancelFlow() }, style = OneBButtonStyle.Subtle)
            }
            is ProFlow.DeviceCode -> Column(
                Modifier
                    .padding(start = 46.dp, top = 12.dp)
                    .fillMaxWidth()
                    .background(colors.bgCard, OneBShapes.control)
                    .border(1.dp, colors.strokeSubtle, OneBShapes.control)
                    .padding(14.dp),
            ) {
                // The 46.dp start padding of this card lines it up with row text placed after
                // RowIcon (20.dp icon plus 26.dp gap), as in FlowLine.
                OneBText(
                    stringResource(Res.string.c3_device_title),
                    style = OneBTheme.typography.bodyStrong,
                    color = colors.text,
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OneBText(
                        flow.userCode,
                        style = OneBTheme.typography.title2.copy(
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = OneBTheme.typography.mono.fontFamily,
                        ),
                        color = colors.accentText,
                    )
                    Spacer(Modifier.weight(1f))
                    OneBButton(stringResource(Res.string.c3_cancel), onClick = { c.cancelFlow() }, style = OneBButtonStyle.Subtle)
                }
                // substringBefore returns the whole URL when it has no '?' and otherwise cuts at
                // the first '?', so nothing from the query is displayed.
                Spacer(Modifier.height(6.dp))
                // Show the verification address without its query part
                OneBText(
                    stringResource(Res.string.c3_device_sub, flow.url.substringBefore('?')),
                    style = OneBTheme.typography.caption,
                    color = colors.text3,
                )
            }
            is ProFlow.Done -> FlowLine(
                if (flow.entitled) FluentIcons.checkmarkCircleFilled else FluentIcons.info,
                stringResource(if (flow.entitled) Res.string.c3_done_pro else Res.string.c3_done_free),
                null,
                if (flow.entitled) colors.success else colors.text2,
            ) {
                // Even after Done, the only action offered is Cancel, which calls cancelFlow.
                OneBButton(stringResource(Res.string.c3_cancel), onClick = { c.cancelFlow() }, style = OneBButtonStyle.Subtle)
            }
            is ProFlow.Failed -> FlowLine(
                FluentIcons.errorCircle,
                flowError(flow.kind),
                null,
                colors.danger,
            ) {
                // The message comes from flowError for the kind string; a kind it does not list
                // gets the generic server text.
                OneBButton(stringResource(Res.string.c3_cancel), onClick = { c.cancelFlow() }, style = OneBButtonStyle.Subtle)
            }
        }
    }
}

// A settings line with an icon, a title, an optional subtitle and trailing actions.
@Composable
private fun FlowLine(icon: ImageVector, text: String, sub: String?, tint: Color, actions: @Composable () -> Unit) {
    val C = OneBTheme.colors
    // The 46.dp start padding equals RowIcon's 20.dp icon plus 26.dp gap, so this line's icon sits
    // under the text of the row above it.
    Row(
        modifier = Modifier.padding(start = 46.dp, top = 12.dp).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        OneBIcon(icon, null, size = 18.dp, tint = tint)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The text turns to the danger colour only when the caller passes exactly
            // colors.danger as the tint, as the Failed branch does; any other tint leaves it in
            // the normal text colour.
            OneBText(text, style = OneBTheme.typography.body, color = if (tint == C.danger) C.danger else C.text)
            if (sub != null) {
                OneBText(sub, style = OneBTheme.typography.caption, color = C.text3)
            }
        }
        Spacer(Modifier.width(12.dp))
        // Actions follow a 12.dp gap at the end of the row, while the text column takes the
        // remaining width through weight(1f).
        actions()
    }
}

// Maps an error kind to its localized message.
@Composable
private fun flowError(kind: String): String = stringResource(
    when (kind) {
        "RATE_LIMITED" -> Res.string.c3_err_rate_limited
        "INVALID_CODE" -> Res.string.c3_err_invalid_code
        "CODE_EXPIRED" -> Res.string.c3_err_code_expired
        "CODE_USED_UP" -> Res.string.c3_err_code_used_up
        "ALREADY_REDEEMED" -> Res.string.c3_err_already_redeemed
        "DEVICE_LIMIT" -> Res.string.c3_err_device_limit
        "BAD_LICENCE" -> Res.string.c3_err_bad_licence
        "EXPIRED" -> Res.string.c3_err_expired
        "NOT_ENTITLED" -> Res.string.c3_err_not_entitled
        "DENIED" -> Res.string.c3_err_denied
        "OFFLINE" -> Res.string.c3_err_offline
        else -> Res.string.c3_err_server // fallback for any other kind
    }
)

/** Shows whether the checked Pro key is valid (with its holder's name or e-mail)
 *  or why it was rejected; shows nothing for an empty key. */
@Composable
private fun KeyCheckLine(r: ProKeyCheck, modifier: Modifier) {
    val colors = OneBTheme.colors
    val (ok, text) = when (r) {
        is ProKeyCheck.Valid -> {
            // The holder's name wins over the e-mail. With neither, who is null, s becomes empty,
            // and the anonymous valid text is used instead.
            val who = r.name ?: r.email
            val s = who?.let { stringResource(Res.string.c3_key_valid, it) }.orEmpty()
            true to s.ifEmpty { stringResource(Res.string.c3_key_valid_anon) }
        }
        is ProKeyCheck.Invalid -> false to stringResource(
            when (r.kind) {
                "WRONG_PRODUCT" -> Res.string.c3_key_product
                "MALFORMED" -> Res.string.c3_key_malformed
                "EXPIRED" -> Res.string.c3_key_expired
                "REVOKED" -> Res.string.c3_key_revoked
                else -> Res.string.c3_key_bad
            },
        )
        ProKeyCheck.Empty -> return   // nothing to show for an empty key
    }
    // ok selects both the icon (checkmark or error circle) and the colour (success or danger) for
    // the icon and the text.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        OneBIcon(
            if (ok) FluentIcons.checkmark else FluentIcons.errorCircle, null,
            size = 16.dp, tint = if (ok) colors.success else colors.danger,
        )
        Spacer(Modifier.width(6.dp))
        OneBText(
            text, style = OneBTheme.typography.caption.copy(fontWeight = FontWeight.Medium),
            color = if (ok) colors.success else colors.danger,
        )
    }
}

// ---- Hero ----

@Composable
private fun Hero() {
    val colors = OneBTheme.colors
    val shape = OneBShapes.xl
    // accent-tinted gradient surface with 1dp border
    val bg = Brush.linearGradient(listOf(colors.accentTint, if (colors.isDark) colors.bgSubtle else Color(0xFFF6F1FD)))
    // The gradient ends in bgSubtle in the dark theme and in a fixed light colour otherwise,
    // always starting from accentTint.
    Column(
        Modifier
            .fillMaxWidth()
            .background(bg, shape)
            .border(1.dp, colors.strokeSubtle, shape)
            .padding(horizontal = 22.dp, vertical = 20.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The star tile uses a fixed two-colour gradient and a fixed star tint rather than
            // theme colours, so it looks the same in both themes.
            Box(
                Modifier
                    .size(54.dp)
                    .background(Brush.linearGradient(listOf(Color(0xFFFFC94D), Color(0xFFF59E2E))), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) { OneBIcon(FluentIcons.star, null, tint = Color(0xFF2B1A00), size = 28.dp) }
            Spacer(Modifier.width(18.dp))
            Column(Modifier.weight(1f)) {
                OneBText(stringResource(Res.string.c3_hero_title), style = OneBTheme.typography.subtitle, color = colors.text)
                OneBText(stringResource(Res.string.c3_hero_text), style = OneBTheme.typography.body, color = colors.text2, modifier = Modifier.padding(top = 2.dp))
            }
        }
        Spacer(Modifier.height(16.dp))
        // Here the grid shows stars in accentText; ActivePro shows the same grid with success
        // checkmarks.
        FeatureGrid(FluentIcons.star, colors.accentText)
    }
}

/**
 * Lays out the six c3_feature_* labels with the given icon and tint, at most three per row and
 * 12.dp between rows; FlowRow needs the experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FeatureGrid(icon: ImageVector, tint: Color) {
    // All six strings are resolved before the FlowRow, so the list below is built from plain
    // strings in a fixed order.
    val f1 = stringResource(Res.string.c3_feature_signatures)
    val f2 = stringResource(Res.string.c3_feature_themes)
    val f3 = stringResource(Res.string.c3_feature_snooze)
    val f4 = stringResource(Res.string.c3_feature_storage)
    val f5 = stringResource(Res.string.c3_feature_icons)
    val f6 = stringResource(Res.string.c3_feature_stats)
    FlowRow(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxWidth(),
        maxItemsInEachRow = 3,
    ) {
        listOf(f1, f2, f3, f4, f5, f6).forEach { Feature(icon, tint, it) }
    }
}

/**
 * One feature label: a 14.dp icon, a 6.dp gap and caption text, vertically centred.
 */
@Composable
private fun Feature(icon: ImageVector, tint: Color, label: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        OneBIcon(icon, null, size = 14.dp, tint = tint)
        Spacer(Modifier.width(6.dp))
        OneBText(label, style = OneBTheme.typography.caption, color = OneBTheme.colors.text)
    }
}

/**
 * Card surface with the bgSubtle fill, a 1.dp subtle border and inner padding. animateContentSize
 * makes the card resize smoothly when its content changes, for example when the key check line or
 * the flow panel appears.
 */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    val c = OneBTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.bgSubtle, OneBShapes.xl)
            .border(1.dp, c.strokeSubtle, OneBShapes.xl)
            .padding(horizontal = 18.dp, vertical = 14.dp)
            .animateContentSize(),
        content = content,
    )
}

/** Groups several rows into one card-styled `bg-subtle` block separated by hairlines. */
@Composable
private fun Group(content: @Composable ColumnScope.() -> Unit) {
    val c = OneBTheme.colors
    // Unlike Card, a Group has no padding and no size animation. Each GroupRow pads itself, so
    // GroupDivider hairlines run the full width of the block.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.bgSubtle, OneBShapes.xl)
            .border(1.dp, c.strokeSubtle, OneBShapes.xl),
        content = content,
    )
}

/** Hairline that separates rows inside a [Group]. */
@Composable
private fun GroupDivider() {
    // The colour is read during composition because OneBTheme.colors needs it; the drawBehind
    // lambda only captures the value and draws with it.
    val c = OneBTheme.colors.strokeSubtle
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .drawBehind { drawRect(color = c) },
    )
}

/**
 * Emits a 20.dp icon and a 26.dp spacer directly into the caller's Row, 46.dp in total. The 46.dp
 * start paddings used for flow lines, the key field and links line up with the text that follows
 * this icon.
 */
@Composable
private fun RowIcon(icon: ImageVector) {
    val c = OneBTheme.colors
    OneBIcon(icon, null, tint = c.text2, size = 20.dp)
    Spacer(Modifier.width(26.dp))
}

/**
 * A row inside a Group: icon, title with an optional caption subtitle, and trailing content. The
 * row is at least 64.dp tall and has its own 18.dp horizontal padding.
 */
@Composable
private fun GroupRow(icon: ImageVector, title: String, sub: String?, trailing: @Composable () -> Unit) {
    val c = OneBTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowIcon(icon)
        Column(modifier = Modifier.weight(1f)) {
            OneBText(title, style = OneBTheme.typography.bodyStrong, color = c.text)
            if (sub != null) OneBText(sub, style = OneBTheme.typography.caption, color = c.text3, modifier = Modifier.padding(top = 1.dp))
        }
        Spacer(Modifier.width(14.dp))
        trailing()
    }
}

/**
 * Full-width banner with an icon, body text and one trailing action. The fill is bg, and the
 * border is the tint at 35% opacity.
 */
@Composable
private fun Notice(
    text: String,
    icon: ImageVector,
    tint: Color,
    bg: Color,
    action: @Composable () -> Unit,
) {
    val c = OneBTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .background(bg, OneBShapes.xl)
            .border(1.dp, tint.copy(alpha = 0.35f), OneBShapes.xl)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(icon, null, size = 20.dp, tint = tint)
        Spacer(Modifier.width(12.dp))
        OneBText(text, Modifier.weight(1f), style = OneBTheme.typography.body, color = c.text)
        Spacer(Modifier.width(12.dp))
        action()
    }
}

// ----- small shared atoms ---------------------------------------------------------------------

@Composable
private fun Link(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // rememberSource keeps one interaction source per Link across recompositions, which
    // fluentClickable uses.
    val src = rememberSource()
    OneBText(
        text, modifier.fluentClickable(src, onClick = onClick),
        style = OneBTheme.typography.caption.copy(textDecoration = TextDecoration.Underline),
        color = OneBTheme.colors.accentText,
    )
}

/**
 * A row with a title and an optional hint, each cut to one line with an ellipsis, followed by a
 * clickable semibold accent label that calls onAction.
 */
@Composable
private fun SettingsActionRow(title: String, hint: String?, actionLabel: String, onAction: () -> Unit) {
    val c = OneBTheme.colors
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            OneBText(title, style = OneBTheme.typography.body, color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (hint != null) OneBText(hint, style = OneBTheme.typography.caption, color = c.text3, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        val src = rememberSource()
        OneBText(actionLabel, Modifier.fluentClickable(src, onClick = onAction), color = c.accentText,
            style = OneBTheme.typography.caption.copy(fontWeight = FontWeight.SemiBold), maxLines = 1)
    }
}

/** Pro navigation badge: an amber pill, shown only while Pro is active. */
@Composable
fun ProNavBadge() {
    // With no controller the status is null, active is false and nothing is drawn. Otherwise the
    // badge follows the controller's status flow.
    val status = AppPro.controller?.status?.collectAsState()
    val active = status?.value?.active ?: false
    if (!active) return
    // The pill uses fixed amber fill, border and text colours rather than theme colours.
    Box(
        modifier = Modifier
            .background(Color(0xFFFFC94D), OneBShapes.pill)
            .border(1.dp, Color(0xFFE9A300), OneBShapes.pill)
            .padding(horizontal = 7.dp, vertical = 1.dp),
    ) {
        OneBText(
            text = stringResource(Res.string.c3_badge),
            style = OneBTheme.typography.captionSmall.copy(fontWeight = FontWeight.Bold),
            color = Color(0xFF5A3A00),
        )
    }
}

// Localized date/time formatting; on failure falls back to the raw input or an empty string.
private fun formatDate(iso: String?): String = runCatching {
    // LocalDate.parse accepts only ISO yyyy-MM-dd text, so any other text is returned unchanged. A
    // null input makes parse throw, which yields an empty string.
    LocalDate.parse(iso).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault()))
}.getOrElse { iso.orEmpty() }

/**
 * Converts epoch milliseconds to a medium-style localized date in the system time zone. A value
 * outside Instant's range throws inside runCatching and yields an empty string.
 */
private fun formatDay(ms: Long): String = runCatching {
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault()))
}.getOrDefault("")

/**
 * Same conversion as formatDay, but with the date in medium style and the time in short style;
 * used for the last-check row.
 */
private fun formatTime(ms: Long): String = runCatching {
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
        .format(
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withLocale(Locale.getDefault()),
        )
}.getOrDefault("")

/**
 * Calls deactivate to remove a problem key. The click lambda is remembered per controller.
 */
@Composable
private fun inactiveProRemoveButton(c: ProController) {
    OneBButton(text = stringResource(Res.string.c3_remove_key), onClick = remember(c) { { c.deactivate() } })
}

/** Card content while Pro is inactive: account sign-in row, flow panel and other-device link. */
@Composable
private fun ColumnScope.inactiveProContent(
    c: ProController,
    flow: ProFlow,
    pageOk: String,
    pageErr: String,
    colors: OneBColors,
) {
    // Primary path — sign in and activate in the browser.
    Row(verticalAlignment = Alignment.CenterVertically) {
        RowIcon(FluentIcons.person)
        Column(Modifier.weight(1f)) {
            OneBText(stringResource(Res.string.c3_account_title),
                style = OneBTheme.typography.bodyStrong, color = colors.text)
            OneBText(stringResource(Res.string.c3_account_sub),
                modifier = Modifier.padding(top = 1.dp),
                style = OneBTheme.typography.caption, color = colors.text3)
        }
        Spacer(Modifier.width(14.dp))
        // Sign-in is disabled while a flow is in progress (Working, Browser or DeviceCode). At
        // Idle, Done or Failed it can be started again.
        val busy = flow is ProFlow.Working || flow is ProFlow.Browser || flow is ProFlow.DeviceCode
        // The page texts are handed to the controller for the browser activation. InactivePro
        // resolves them once and shares them with the redeem card.
        OneBButton(stringResource(Res.string.c3_sign_in),
            onClick = { c.activateWithBrowser(pageOk, pageErr) },
            style = OneBButtonStyle.Primary, enabled = !busy)
    }
    // Whichever card started the flow, its current state is shown here inside the sign-in card.
    FlowPanel(c, flow)

    // Other-device link — only while idle.
    if (flow is ProFlow.Idle) {
        // activateWithCode starts the other-device activation. The link disappears as soon as the
        // flow leaves Idle, and also stays hidden at Done or Failed.
        Link(
            stringResource(Res.string.c3_other_device),
            Modifier.padding(start = 46.dp, top = 6.dp),
            onClick = { c.activateWithCode() },
        )
    }

}

/**
 * Every edit stores the new text and clears the last Activate verdict, so the live check again
 * decides what appears below the field.
 */
private fun inactiveProKeyChanged(keyState: MutableState<String>, pastedState: MutableState<ProKeyCheck?>, it: String) {
    keyState.value = it
    pastedState.value = null
}

/**
 * Activate asks the controller to paste the current key and stores the verdict, which then
 * overrides the live check until the next edit.
 */
private fun inactiveProPaste(c: ProController, keyState: MutableState<String>, pastedState: MutableState<ProKeyCheck?>) {
    pastedState.value = c.paste(keyState.value)
}

/**
 * Declared on AnimatedVisibilityScope so it is called from the AnimatedVisibility content; a null
 * check draws nothing.
 */
@Composable
private fun AnimatedVisibilityScope.inactiveProShownLine(shown: ProKeyCheck?) {
    shown?.let { KeyCheckLine(it, Modifier.padding(start = 46.dp, top = 8.dp)) }
}

/**
 * Paste-key card content: title row, key field with an Activate button, and the animated check
 * line. It writes through keyState and pastedState, which InactivePro owns, and runs in the card's
 * ColumnScope through with.
 */
@Composable
private fun inactiveProCardContent(
    live: ProKeyCheck?,
    colors: OneBColors,
    controller: ProController,
    keyState: androidx.compose.runtime.MutableState<String>,
    pastedState: androidx.compose.runtime.MutableState<ProKeyCheck?>,
    cardScope: ColumnScope,
) {
    with(cardScope) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RowIcon(FluentIcons.key)
                    Column(Modifier.weight(1f)) {
                        OneBText(
                            text = stringResource(Res.string.c3_paste_title),
                            style = OneBTheme.typography.bodyStrong,
                            color = colors.text,
                        )
                        OneBText(
                            text = stringResource(Res.string.c3_paste_sub),
                            style = OneBTheme.typography.caption,
                            color = colors.text3,
                            modifier = Modifier.padding(top = 1.dp),
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.padding(start = 46.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each change goes through inactiveProKeyChanged. The row is indented 46.dp to
                    // line up with the title text above.
                    OneBTextField(
                        value = keyState.value,
                        onValueChange = { inactiveProKeyChanged(keyState, pastedState, it) },
                        modifier = Modifier.weight(1f),
                        placeholder = "1BMAIL-PRO1.…",
                        null,
                        64.dp,
                        false,
                    )
                    Spacer(Modifier.width(12.dp))
                    // Stays disabled while the key is empty or whitespace only, so a blank key
                    // never reaches inactiveProPaste.
                    OneBButton(
                        stringResource(Res.string.c3_activate),
                        onClick = { inactiveProPaste(controller, keyState, pastedState) },
                        enabled = keyState.value.isNotBlank(),
                    )
                }
                // A pasted verdict wins; otherwise the live check is shown once it is
                // valid or the entered key is longer than 40 characters.
                val shown = pastedState.value ?: live
                    .takeIf { it is ProKeyCheck.Valid || keyState.value.length > 40 }
                // Visible only for a non-null, non-Empty check. Without a paste, a 30-character
                // key checked Invalid stays hidden, the same result at 41 characters is shown, and
                // a Valid check is shown at any length. After Activate, the pasted verdict is
                // shown whatever the length.
                AnimatedVisibility(
                    visible = shown != null && shown !is ProKeyCheck.Empty,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically(),
                ) {
                    inactiveProShownLine(shown)
                }
    }
}

/** The flow panel's subtle "Cancel" button; cancels the running flow. */
@Composable
private fun flowPanelCancelButton(c: ProController) {
    // Remembering the lambda per controller keeps the same instance across recompositions.
    val onCancel = remember(c) { { c.cancelFlow() } }
    OneBButton(
        stringResource(Res.string.c3_cancel),
        onCancel,
        style = OneBButtonStyle.Subtle,
    )
}

/**
 * Open-link and Cancel buttons for a browser wait. The open lambda casts flow to ProFlow.Browser
 * at click time and passes its url to controller.open, so it belongs with that state only; the
 * lambda is rebuilt when flow changes.
 */
@Composable
private fun flowPanelLinkRow(c: ProController, flow: ProFlow) {
    val onOpen = remember(c, flow) { { c.open((flow as ProFlow.Browser).url) } }
    OneBButton(
        stringResource(Res.string.c3_open_link),
        onOpen,
        icon = FluentIcons.open,
    )
    Spacer(Modifier.width(8.dp))
    val onCancel = remember(c) { { c.cancelFlow() } }
    OneBButton(
        stringResource(Res.string.c3_cancel),
        onCancel,
        style = OneBButtonStyle.Subtle,
    )
}

/**
 * Subtle OK button that calls the controller's dismissFlow; the lambda is remembered per
 * controller.
 */
@Composable
private fun flowPanelOkButton(c: ProController) {
    val onOk = remember(c) { { c.dismissFlow() } }
    OneBButton(
        stringResource(Res.string.c3_ok),
        onOk,
        style = OneBButtonStyle.Subtle,
    )
}

/**
 * Same subtle OK button as flowPanelOkButton, also calling dismissFlow.
 */
@Composable
private fun flowPanelOkButtonAlt(c: ProController) {
    val onOk = remember(c) { { c.dismissFlow() } }
    OneBButton(
        stringResource(Res.string.c3_ok),
        onOk,
        style = OneBButtonStyle.Subtle,
    )
}

/** The active-Pro "manage devices" button — opens the account. */
@Composable
private fun activeProManageDevicesButton(c: ProController) {
    val onManage = remember(c) { { c.openAccount() } }
    // A ' ↗' is appended to the localized label.
    OneBButton(stringResource(Res.string.c3_manage_devices) + " ↗", onManage)
}

/**
 * The label and icon follow the copied flag: the copy icon and copy-key text while false, the
 * checkmark and copied text while true.
 */
@Composable
private fun activeProCopyButton(c: ProController, copied: MutableState<Boolean>) {
    // Copies the licence text to the clipboard, if there is one,
    // and switches the button to its "Copied" state.
    val onCopy: () -> Unit = remember(c) {
        {
            // When licenceText returns null, nothing is copied and the flag stays unchanged. The
            // lambda captures the state object that ActivePro remembers, so its write reaches the
            // same state the label reads.
            c.licenceText()?.let {
                SystemActions.copyToClipboard(it)
                copied.value = true
            }
        }
    }
    OneBButton(
        stringResource(if (copied.value) Res.string.c3_copied else Res.string.c3_copy_key),
        onCopy,
        icon = if (copied.value) FluentIcons.checkmark else FluentIcons.copy,
    )
}

/**
 * Subtle button that calls the controller's checkNow; the lambda is remembered per controller.
 */
@Composable
private fun activeProCheckNowButton(c: ProController) {
    val onCheckNow = remember(c) { { c.checkNow() } }
    OneBButton(
        stringResource(Res.string.c3_check_now),
        onCheckNow,
        style = OneBButtonStyle.Subtle,
    )
}

/**
 * Forwards the switch's new value to the controller. The switch itself reads earlyAccess from
 * status, not from this call.
 */
private fun activeProSetEarlyAccess(c: ProController, enabled: Boolean) {
    c.setEarlyAccess(enabled)
}

/**
 * Bez kľúča — aktivačný sprievodca: hero, karty aktivácie, karta kľúča so živou validáciou
 * a päta s odkazom na účet. Pri problémovom kľúči (vypršal/zrušený) vysvetľujúci banner.
 */
@Composable
private fun InactivePro(c: ProController, status: ProStatus, flow: ProFlow) {
    val colors = OneBTheme.colors
    // Problémový kľúč (EXPIRED/REVOKED) = vysvetľujúci banner.
    val problem = status.problem
    // Any non-null problem adds the banner. EXPIRED names the expiry date through formatDate,
    // which turns a missing date into empty text; every other problem value gets the revoked text.
    if (problem != null) {
        val msg = if (problem == "EXPIRED") stringResource(Res.string.c3_problem_expired, formatDate(status.expires))
                  else stringResource(Res.string.c3_problem_revoked)
        Notice(msg, FluentIcons.warning, colors.warning, colors.warningTint) {
            // The banner's action removes the problem key through deactivate.
            inactiveProRemoveButton(c)
        }
        Spacer(Modifier.height(16.dp))
    }
    Hero()
    Spacer(Modifier.height(26.dp))
    SubTitle(stringResource(Res.string.c3_activate_h))
    // Texty stránky pre úspech a chybu, odovzdané kartám.
    val pageOk = stringResource(Res.string.c3_page_ok)
    val pageErr = stringResource(Res.string.c3_page_error)
    // The same two page texts go to the sign-in card here and to the redeem card below.
    Card { inactiveProContent(c, flow, pageOk, pageErr, colors) }
    Spacer(Modifier.height(8.dp))
    // Systémová vlastnosť `-Donebmail.shotProKey=…` vloží kľúč do poľa vopred; nenastavená →
    // prázdne pole.
    val keyState = remember { mutableStateOf(System.getProperty("onebmail.shotProKey") ?: "") }
    // The verdict stays null until Activate is pressed, and edits reset it to null through
    // inactiveProKeyChanged.
    val pastedState = remember { mutableStateOf<ProKeyCheck?>(null) }
    // Živá validácia — prepočíta sa pri každej zmene kľúča.
    val live = remember(keyState.value) { c.check(keyState.value) }
    // `this` is the Card's ColumnScope, passed in so the content can use weight and other column
    // modifiers.
    Card { inactiveProCardContent(live, colors, c, keyState, pastedState, this) }
    Spacer(Modifier.height(8.dp))
    // Stav poľa pre kód.
    val codeState = remember { mutableStateOf("") }
    // The code state is remembered here, outside the card content, and is lost only when
    // InactivePro leaves the composition.
    Card { inactiveProRedeemContent(c, pageOk, pageErr, flow, colors, codeState) }
    Spacer(Modifier.height(14.dp))
    // The footer text and the account link share one row. The privacy line below starts 22.dp in,
    // equal to the 16.dp info icon plus its 6.dp gap, so it lines up with the footer text.
    Row(verticalAlignment = Alignment.CenterVertically) {
        OneBIcon(FluentIcons.info, null, size = 16.dp, tint = colors.text3)
        Spacer(Modifier.width(6.dp))
        // The trailing space separates the footer text from the link.
        OneBText("${stringResource(Res.string.c3_foot)} ", style = OneBTheme.typography.caption, color = colors.text3)
        val openAccount = stringResource(Res.string.c3_foot_link)
        Link(openAccount, onClick = remember(c) { { c.openAccount() } })
    }
    OneBText(
        stringResource(Res.string.c3_privacy),
        Modifier.padding(start = 22.dp, top = 6.dp),
        style = OneBTheme.typography.caption,
        color = colors.text3,
    )
}

/**
 * Redeem card content: a tag-icon row with title and subtitle, a code field and a Redeem button.
 * codeText is owned by InactivePro.
 */
@Composable
private fun ColumnScope.inactiveProRedeemContent(
    c: ProController,
    pageOk: String,
    pageErr: String,
    busyFlow: ProFlow,
    colors: OneBColors,
    codeText: MutableState<String>,
) {
    // Icon | Column(title, subtitle) | spacer | Field | Redeem
    Row(verticalAlignment = Alignment.CenterVertically) {
        RowIcon(FluentIcons.tag)
        Column(Modifier.weight(1f)) {
            OneBText(stringResource(Res.string.c3_code_title), style = OneBTheme.typography.bodyStrong, color = colors.text)
            OneBText(stringResource(Res.string.c3_code_sub), modifier = Modifier.padding(top = 1.dp),
                style = OneBTheme.typography.caption, color = colors.text3)
        }
        Spacer(Modifier.width(14.dp))
        // minWidth guard + fixed width for the code field; input is capped at 40 characters.
        OneBTextField(
            value = codeText.value,
            onValueChange = { codeText.value = it.take(40) },
            modifier = Modifier.widthIn(min = 200.dp).width(220.dp),
            placeholder = "1BM-____-____-____",
        )
        Spacer(Modifier.width(12.dp))
        // The code is trimmed before redeem. The button needs non-blank text and is disabled only
        // while the flow is Working, so it stays enabled during the Browser and DeviceCode waits,
        // which do disable the sign-in button.
        OneBButton(
            stringResource(Res.string.c3_redeem),
            { c.redeem(codeText.value.trim(), pageOk, pageErr) },
            enabled = codeText.value.isNotBlank() && busyFlow !is ProFlow.Working,
        )
    }
}
