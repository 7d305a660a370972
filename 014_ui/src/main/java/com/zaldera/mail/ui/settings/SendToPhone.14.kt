package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.dx1_closes_in
import com.zaldera.mail.ui.resources.dx1_done
import com.zaldera.mail.ui.resources.dx1_done_closed
import com.zaldera.mail.ui.resources.dx1_err_new_code
import com.zaldera.mail.ui.resources.dx1_err_restart
import com.zaldera.mail.ui.resources.dx1_send_another
import com.zaldera.mail.ui.resources.dx1_send_no
import com.zaldera.mail.ui.resources.dx1_send_yes
import com.zaldera.mail.ui.resources.dx1_waiting
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

// ─────────── WIFI TRANSPORT ───────────

// Waiting state pill: pulse, waiting label, divider and the remaining time.
@Composable
private fun wifiTimerPill(colors: OneBColors, left: Long, pill: RowScope) {
    // left is taken as seconds and split into minutes and zero-padded seconds below, so 125 shows
    // as 2:05 and 59 as 0:59.
    Pulse()

    Spacer(Modifier.width(8.dp))

    OneBText(
        text = stringResource(Res.string.dx1_waiting),
        style = OneBTheme.typography.caption.copy(fontSize = 13.sp),
        color = colors.text2,
        maxLines = 1,
    )

    Spacer(Modifier.width(8.dp))

    // A 1 dp wide, 14 dp tall box serves as the vertical divider; its height matches the 14 dp
    // timer icon that follows.
    Box(Modifier.width(1.dp).height(14.dp).background(colors.stroke))

    Spacer(Modifier.width(8.dp))

    OneBIcon(
        icon = Dx1Icons.timer,
        contentDescription = null,
        size = 14.dp,
        tint = colors.text3,
    )

    Spacer(Modifier.width(4.dp))

    // Remaining seconds shown as m:ss
    OneBText(
        text = stringResource(Res.string.dx1_closes_in, "%d:%02d".format(left / 60, left % 60)),
        style = OneBTheme.typography.caption.copy(fontSize = 13.sp),
        color = colors.text3,
        maxLines = 1,
    )
}

@Composable
private fun wifiActions(n: Int, st: SendToPhoneState) {
    // n both picks the plural form and fills the count in the label. Confirm is disabled at zero,
    // so an empty send cannot be confirmed, while reject stays enabled.
    val s = pluralStringResource(Res.plurals.dx1_send_yes, n, n)
    OneBButton(
        label = s,
        onClick = { st.confirm() },
        style = OneBButtonStyle.Primary,
        icon = FluentIcons.checkmark,
        enabled = n > 0,
    )

    val s1 = stringResource(Res.string.dx1_send_no)
    OneBButton(
        label = s1,
        onClick = { st.reject() },
        style = OneBButtonStyle.Subtle,
    )
}

@Composable
private fun wifiClosedPill(colors: OneBColors, pill: RowScope) {
    OneBIcon(
        icon = FluentIcons.lockClosed,
        contentDescription = null,
        size = 14.dp,
        tint = colors.text3
    )

    Spacer(Modifier.width(8.dp))

    OneBText(
        text = stringResource(Res.string.dx1_done_closed),
        style = OneBTheme.typography.caption.copy(fontSize = 13.sp),
        color = colors.text2,
        maxLines = 1,
    )
}

@Composable
private fun wifiDoneActions(st: SendToPhoneState) {
    // When no main state is provided, Done does nothing; otherwise it passes null to
    // setSettingsSection.
    val main = LocalMainState.current
    val s = stringResource(Res.string.dx1_done)
    OneBButton(
        label = s,
        onClick = { main?.setSettingsSection(null) },
        style = OneBButtonStyle.Primary,
    )

    // Sending another calls start() again, the same entry point the failed-state buttons use.
    val s1 = stringResource(Res.string.dx1_send_another)
    OneBButton(
        label = s1,
        onClick = { st.start() },
        style = OneBButtonStyle.Subtle,
    )
}

// ─────────── FAILED STATE ───────────

@Composable
private fun failedRestart(st: SendToPhoneState) {
    val s = stringResource(Res.string.dx1_err_restart)
    OneBButton(
        label = s,
        onClick = { st.start() },
        style = OneBButtonStyle.Primary,
        icon = FluentIcons.arrowSync,
    )
}

@Composable
private fun failedNewCode(st: SendToPhoneState) {
    // This calls the same start() as the restart button; only the label differs, so both failure
    // cases recover the same way.
    val s = stringResource(Res.string.dx1_err_new_code)
    OneBButton(
        label = s,
        onClick = { st.start() },
        style = OneBButtonStyle.Primary,
        icon = FluentIcons.arrowSync,
    )
}
