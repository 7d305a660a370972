/*
 * Renders the Pro settings view for an active licence: a success card summarising holder, expiry
 * and licence id; an optional panel for an activation, payment-wait or error flow; a group of
 * licence actions; and a grid of included features. ActivePro lays all of this out top to bottom
 * and calls FlowPanel, Badge and FeatureGrid as helpers. Every clickable row or button is bound to
 * a method reference on ProController, so taps go straight to the controller. Text comes from Res
 * string resources, except error messages, which come from the flow itself.
 */
package com.zaldera.mail.ui.settings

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.ProController
import com.zaldera.mail.ui.common.ProFlow
import com.zaldera.mail.ui.common.ProStatus
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_active_title
import com.zaldera.mail.ui.resources.c3_amend
import com.zaldera.mail.ui.resources.c3_cancel
import com.zaldera.mail.ui.resources.c3_device
import com.zaldera.mail.ui.resources.c3_f_attach_d
import com.zaldera.mail.ui.resources.c3_f_attach_t
import com.zaldera.mail.ui.resources.c3_f_backup_d
import com.zaldera.mail.ui.resources.c3_f_backup_t
import com.zaldera.mail.ui.resources.c3_f_labels_d
import com.zaldera.mail.ui.resources.c3_f_labels_t
import com.zaldera.mail.ui.resources.c3_f_perf_d
import com.zaldera.mail.ui.resources.c3_f_perf_t
import com.zaldera.mail.ui.resources.c3_f_quoting_d
import com.zaldera.mail.ui.resources.c3_f_quoting_t
import com.zaldera.mail.ui.resources.c3_f_tpl_d
import com.zaldera.mail.ui.resources.c3_f_tpl_t
import com.zaldera.mail.ui.resources.c3_flow_activating
import com.zaldera.mail.ui.resources.c3_flow_waiting
import com.zaldera.mail.ui.resources.c3_included_h
import com.zaldera.mail.ui.resources.c3_invoices
import com.zaldera.mail.ui.resources.c3_licence_h
import com.zaldera.mail.ui.resources.c3_licence_id
import com.zaldera.mail.ui.resources.c3_licensed_to
import com.zaldera.mail.ui.resources.c3_lifetime
import com.zaldera.mail.ui.resources.c3_refund
import com.zaldera.mail.ui.resources.c3_restore
import com.zaldera.mail.ui.resources.c3_retry
import com.zaldera.mail.ui.resources.c3_until
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

// Settings → Pro & licence.

@Composable
private fun FlowPanel(c: ProController, flow: ProFlow) {
    val colors = OneBTheme.colors
    // The panel's outline turns to the danger colour only for Error, so a failure stands out from
    // the neutral waiting states.
    val border = if (flow is ProFlow.Error) colors.danger else colors.strokeSubtle
    Column(
        modifier = Modifier.fillMaxWidth().background(colors.bgSubtle, OneBShapes.card)
            .border(1.dp, border, OneBShapes.card).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Flows other than the three listed draw nothing inside the bordered panel, but ActivePro
        // only calls this for those three states.
        when (flow) {
            ProFlow.Activating -> OneBText(stringResource(Res.string.c3_flow_activating), null, OneBTheme.typography.body, colors.text)
            // Waiting for payment offers a cancel button bound to c::cancelWaiting.
            ProFlow.AwaitingPayment -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OneBText(stringResource(Res.string.c3_flow_waiting), null, OneBTheme.typography.body, colors.text)
                OneBButton(onClick = c::cancelWaiting) { OneBText(stringResource(Res.string.c3_cancel), null, OneBTheme.typography.body, colors.text) }
            }
            is ProFlow.Error -> {
                // The message is the flow's own text rather than a string resource, drawn in the
                // danger colour above a retry button bound to c::retry.
                OneBText(flow.message, null, OneBTheme.typography.body, colors.danger)
                OneBButton(onClick = c::retry) { OneBText(stringResource(Res.string.c3_retry), null, OneBTheme.typography.body, colors.text) }
            }
            else -> Unit
        }
    }
}

@Composable
private fun ActivePro(c: ProController, s: ProStatus, flow: ProFlow) {
    val colors = OneBTheme.colors
    // Name and email are joined with " · " after nulls are dropped. An empty join becomes null so
    // the "licensed to" part is left out.
    val who = listOfNotNull(s.name, s.email).joinToString(" · ").ifEmpty { null }
    // The expiry part is present in every case, so parts is never empty: a null expiry reads as
    // lifetime, otherwise "until" plus the formatted date. The holder and licence id parts are
    // added only when present. For example, a missing holder and id leaves just the expiry text.
    val parts = listOfNotNull(
        who?.let { stringResource(Res.string.c3_licensed_to, it) },
        if (s.expires == null) stringResource(Res.string.c3_lifetime) else stringResource(Res.string.c3_until, formatDate(s.expires)),
        s.licenceId?.let { stringResource(Res.string.c3_licence_id, it) },
    )
    // The success-tinted card uses a 35%-alpha success border to match its tint.
    Row(
        modifier = Modifier.fillMaxWidth().background(colors.successTint, OneBShapes.xl)
            .border(1.dp, colors.success.copy(alpha = 0.35f), OneBShapes.xl).padding(horizontal = 20.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 54dp success-coloured tile holds a 28dp white checkmark as the active marker.
        Box(Modifier.size(54.dp).background(colors.success, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            OneBIcon(FluentIcons.checkmark, color = Color.White, size = 28.dp)
        }
        Spacer(Modifier.width(18.dp))
        // weight(1f) gives the text column all the row width left after the 54dp tile and the 18dp
        // spacer.
        Column(Modifier.weight(1f)) {
            OneBText(stringResource(Res.string.c3_active_title), null, OneBTheme.typography.subtitle, colors.text)
            // The parts are joined with the same " · " separator used for the holder text.
            OneBText(parts.joinToString(" · "), Modifier.padding(top = 2.dp), OneBTheme.typography.body, colors.text2)
        }
    }
    // The flow panel sits between the status card and the licence group. It shows only while
    // activating, waiting for payment or after an error.
    when (flow) {
        ProFlow.Activating, ProFlow.AwaitingPayment, is ProFlow.Error -> FlowPanel(c, flow)
        else -> Unit
    }
    Spacer(Modifier.height(26.dp))
    // The c3_licence_h string serves both as this section heading and as the first row's label
    // below.
    SubTitle(stringResource(Res.string.c3_licence_h))
    Group {
        Row(Modifier.padding(horizontal = 22.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                OneBText(stringResource(Res.string.c3_licence_h), null, OneBTheme.typography.body, colors.text)
                // The issue date is shown under the label, formatted with formatDate like the
                // expiry.
                OneBText(formatDate(s.issued), null, OneBTheme.typography.body, colors.text2)
            }
            // An empty email is shown as a dash so the badge never renders as a bare outline.
            Badge(s.email.ifEmpty { "—" }, colors.text2)
        }
        Divider()
        // Each link row hands its action to the controller, which opens the matching page.
        LinkRow(stringResource(Res.string.c3_amend), onClick = c::openAmendWeb)
        LinkRow(stringResource(Res.string.c3_device), onClick = c::openDeviceWeb)
        LinkRow(stringResource(Res.string.c3_invoices), onClick = c::openInvoices)
        // Restore is passed through the extra parameter, while the other rows use onClick.
        LinkRow(stringResource(Res.string.c3_restore), extra = c::restore)
        // Refund is the only row marked danger.
        LinkRow(stringResource(Res.string.c3_refund), danger = true, onClick = c::openRefundWeb)
    }
    Spacer(Modifier.height(26.dp))
    SubTitle(stringResource(Res.string.c3_included_h))
    Box(
        Modifier.fillMaxWidth().background(colors.bgSubtle, OneBShapes.xl)
            .border(1.dp, colors.strokeSubtle, OneBShapes.xl).padding(horizontal = 22.dp, vertical = 20.dp),
    ) {
        // The same checkmark and success colour as the status card mark each included feature.
        FeatureGrid(FluentIcons.checkmark, colors.success)
    }
}

@Composable
private fun Badge(text: String, color: Color) {
    // The outline and the caption share one colour, so one argument styles the whole badge.
    Box(
        modifier = Modifier.border(1.dp, color, RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        OneBText(text, null, OneBTheme.typography.caption, color, TextAlign.Center)
    }
}

/** A `FlowRow` replacement: three features per row, each led by [icon] in [tint]. */
@Composable
private fun FeatureGrid(icon: ImageVector, tint: Color) {
    val colors = OneBTheme.colors
    // The local class pairs a feature's title resource with its description resource.
    data class F(val t: StringResource, val d: StringResource)
    val items = listOf(
        F(Res.string.c3_f_quoting_t, Res.string.c3_f_quoting_d),
        F(Res.string.c3_f_tpl_t, Res.string.c3_f_tpl_d),
        F(Res.string.c3_f_labels_t, Res.string.c3_f_labels_d),
        F(Res.string.c3_f_attach_t, Res.string.c3_f_attach_d),
        F(Res.string.c3_f_backup_t, Res.string.c3_f_backup_d),
        F(Res.string.c3_f_perf_t, Res.string.c3_f_perf_d),
    )
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        /**
         * chunked(3) splits the six features into two rows of three. weight(1f) then gives each
         * column a third of the row's width.
         */
        items.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                row.forEach { f ->
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OneBIcon(icon, color = tint, size = 16.dp)
                            Spacer(Modifier.width(6.dp))
                            OneBText(stringResource(f.t), null, OneBTheme.typography.body, colors.text, fontWeight = FontWeight.SemiBold)
                        }
                        // The start padding of 22dp equals the 16dp icon plus the 6dp spacer,
                        // which lines each description up under its title text.
                        OneBText(stringResource(f.d), Modifier.padding(top = 2.dp, start = 22.dp), OneBTheme.typography.caption, colors.text2)
                    }
                }
            }
        }
    }
}
