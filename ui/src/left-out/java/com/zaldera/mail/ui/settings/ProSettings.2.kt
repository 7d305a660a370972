/*
 * Renders the Pro part of settings, reading the user's Pro status and quota from `EndUser` flows
 * so the section recomposes whenever either changes. `ProSettingsSection` always draws `AdMark`,
 * then animates between a thanks row for Pro users and a quota, pitch and disabled-button column
 * for free users. `FlowPanel` maps each `ProFlow` state to a line or card. Every non-idle state
 * offers a button wired to `ProController.cancelFlow()`.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.ProController
import com.zaldera.mail.ui.common.ProFlow
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.ad_badge
import com.zaldera.mail.ui.resources.ad_body
import com.zaldera.mail.ui.resources.ad_title
import com.zaldera.mail.ui.resources.c3_cancel
import com.zaldera.mail.ui.resources.c3_device_sub
import com.zaldera.mail.ui.resources.c3_device_title
import com.zaldera.mail.ui.resources.c3_done_free
import com.zaldera.mail.ui.resources.c3_done_pro
import com.zaldera.mail.ui.resources.c3_wait_browser
import com.zaldera.mail.ui.resources.c3_wait_browser_sub
import com.zaldera.mail.ui.resources.c3_working
import com.zaldera.mail.ui.resources.pro_coming
import com.zaldera.mail.ui.resources.pro_pitch
import com.zaldera.mail.ui.resources.pro_quota
import com.zaldera.mail.ui.resources.pro_quota_unknown
import com.zaldera.mail.ui.resources.pro_thanks
import com.zaldera.mail.ui.resources.pro_why
import com.zaldera.mail.ui.resources.section_pro
import org.jetbrains.compose.resources.stringResource

/**
 * Pro Settings section. Free users see the ad mark and their quota; Pro users see a
 * thanks line instead.
 */
@Composable
internal fun ProSettingsSection(endUser: EndUser) {
    // Collecting with the lifecycle pauses collection while the screen is below STARTED, and each
    // new emission recomposes this section.
    val isPro = endUser.isPro.collectAsStateWithLifecycle().value
    // The collected quota is itself a holder whose `value` is read later; a null value there means
    // the cap is not known.
    val quota = endUser.quota.collectAsStateWithLifecycle().value

    SettingsGroup(stringResource(Res.string.section_pro)) {
        // Sits outside the animated branch, so the ad mark shows for Pro and free users alike.
        AdMark()

        // Keyed on the boolean, so flipping `isPro` animates from one branch to the other instead
        // of swapping them instantly.
        AnimatedContent(targetState = isPro, label = "pro") { pro ->
            if (pro) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OneBText(stringResource(Res.string.pro_thanks), style = OneBTheme.typography.body)
                    // The appearance setting is read only in the Pro branch, since only the status
                    // dot depends on it.
                    val appearance = LocalAppearance.current
                    Spacer(Modifier.width(6.dp))
                    // With reduce transparency on, null is passed in place of
                    // `BreathingAnimator.provider`, so the dot gets no breathing animator.
                    StatusDot(if (appearance.accessibility.reduceTransparency) null else BreathingAnimator.provider)
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null cap selects the unknown-quota string, but both format arguments are
                    // still passed, with 0 standing in for the cap: 2 accounts with cap 5 give (2,
                    // 5), and 2 accounts with no cap give (2, 0).
                    val cap = quota.value
                    OneBText(
                        stringResource(if (cap == null) Res.string.pro_quota_unknown else Res.string.pro_quota, endUser.box.accounts.value.size, cap ?: 0),
                        style = OneBTheme.typography.caption,
                        color = OneBTheme.colors.text3,
                    )
                    OneBText(stringResource(Res.string.pro_pitch), style = OneBTheme.typography.bodyEmphasized)
                    OneBText(
                        stringResource(Res.string.pro_why),
                        style = OneBTheme.typography.caption,
                        color = OneBTheme.colors.text3,
                    )
                    OneBButton(stringResource(Res.string.pro_coming), onClick = {}, style = OneBButtonStyle.Subtle, enabled = false)
                }
            }
        }
    }
}

/**
 * An ad rendered in the app's own visual language. This is a typographic mark only.
 */
@Composable
private fun AdMark(
    modifier: Modifier = Modifier,
) {
    // The shape is taken once so the clip and the border outline share exactly the same outline.
    val colors = OneBTheme.colors
    val shape = OneBShapes.control
    // Modifier order matters here. The clip comes before the background so the wash fills only the
    // rounded shape, and the padding comes after the border so it spaces the text inside the
    // outline.
    Column(
        modifier = modifier
            .clip(shape)
            .background(colors.accentWash)
            .border(1.dp, colors.accentBorder, shape)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        OneBText(stringResource(Res.string.ad_badge), style = OneBTheme.typography.caption, color = colors.accentText, )
        OneBText(stringResource(Res.string.ad_title), style = OneBTheme.typography.bodyEmphasized)
        OneBText(stringResource(Res.string.ad_body), style = OneBTheme.typography.caption, color = colors.text3)
    }
}

/**
 * Shows the current state of the Pro flow: progress, the browser wait, the device code to
 * enter, the result or the failure.
 */
@Composable
private fun FlowPanel(c: ProController, flow: ProFlow) {
    val colors = OneBTheme.colors
    // `animateContentSize` smooths the height change as `flow` moves between states, for example
    // from Idle, which draws nothing, to the taller device-code card.
    Box(Modifier.animateContentSize()) {
        when (flow) {
            // Idle draws nothing, so the Box collapses to zero size.
            ProFlow.Idle -> {}
            // Working passes null where Browser passes its sub-line, so it shows a single line of
            // text.
            ProFlow.Working -> FlowLine(
                FluentIcons.arrowSync,
                stringResource(Res.string.c3_working),
                null,
                colors.text2,
            ) {
                // Each non-idle state, including Done and Failed, uses the same `cancelFlow()`
                // button to leave the flow.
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
                OneBText(
                    stringResource(Res.string.c3_device_title),
                    style = OneBTheme.typography.bodyStrong,
                    color = colors.text,
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The user code is drawn semibold in the monospace family at title size.
                    OneBText(
                        flow.userCode,
                        style = OneBTheme.typography.title2.copy(
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = OneBTheme.typography.mono.fontFamily,
                        ),
                        color = colors.accentText,
                    )
                    // A weighted spacer takes all leftover row width, pushing the cancel button to
                    // the end.
                    Spacer(Modifier.weight(1f))
                    OneBButton(stringResource(Res.string.c3_cancel), onClick = { c.cancelFlow() }, style = OneBButtonStyle.Subtle)
                }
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
                OneBButton(stringResource(Res.string.c3_cancel), onClick = { c.cancelFlow() }, style = OneBButtonStyle.Subtle)
            }
            is ProFlow.Failed -> FlowLine(
                FluentIcons.errorCircle,
                flowError(flow.kind),
                null,
                colors.danger,
            ) {
                OneBButton(stringResource(Res.string.c3_cancel), onClick = { c.cancelFlow() }, style = OneBButtonStyle.Subtle)
            }
        }
    }
}
