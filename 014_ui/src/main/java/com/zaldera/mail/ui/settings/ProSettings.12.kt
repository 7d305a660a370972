package com.zaldera.mail.ui.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.ProController
import com.zaldera.mail.ui.common.ProFlow
import com.zaldera.mail.ui.common.ProKeyCheck
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_account_sub
import com.zaldera.mail.ui.resources.c3_account_title
import com.zaldera.mail.ui.resources.c3_other_device
import com.zaldera.mail.ui.resources.c3_sign_in
import org.jetbrains.compose.resources.stringResource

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
        // weight(1f) gives the text all remaining width, leaving the button at its own size at the
        // row's end.
        Column(Modifier.weight(1f)) {
            OneBText(stringResource(Res.string.c3_account_title),
                style = OneBTheme.typography.bodyStrong, color = colors.text)
            OneBText(stringResource(Res.string.c3_account_sub),
                modifier = Modifier.padding(top = 1.dp),
                style = OneBTheme.typography.caption, color = colors.text3)
        }
        Spacer(Modifier.width(14.dp))
        // Sign-in is disabled in the Working, Browser and DeviceCode states, so a second
        // activation cannot be started while one of those is showing.
        val busy = flow is ProFlow.Working || flow is ProFlow.Browser || flow is ProFlow.DeviceCode
        OneBButton(stringResource(Res.string.c3_sign_in),
            onClick = { c.activateWithBrowser(pageOk, pageErr) },
            style = OneBButtonStyle.Primary, enabled = !busy)
    }
    FlowPanel(c, flow)

    // Other-device link — only while idle.
    if (flow is ProFlow.Idle) {
        Link(
            stringResource(Res.string.c3_other_device),
            Modifier.padding(start = 46.dp, top = 6.dp),
            onClick = { c.activateWithCode() },
        )
    }

}

private fun inactiveProKeyChanged(keyState: MutableState<String>, pastedState: MutableState<ProKeyCheck?>, it: String) {
    keyState.value = it
    // Each edit drops the earlier paste result, so a check made for older text is never shown
    // under the new key.
    pastedState.value = null
}

private fun inactiveProPaste(c: ProController, keyState: MutableState<String>, pastedState: MutableState<ProKeyCheck?>) {
    // The check runs on the key text as it stands at the time of the paste, and its result is kept
    // until the next edit.
    pastedState.value = c.paste(keyState.value)
}

@Composable
private fun AnimatedVisibilityScope.inactiveProShownLine(shown: ProKeyCheck?) {
    // Nothing is drawn while no check exists. The 46.dp start padding matches the other-device
    // link.
    shown?.let { KeyCheckLine(it, Modifier.padding(start = 46.dp, top = 8.dp)) }
}
