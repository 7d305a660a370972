package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.ProController
import com.zaldera.mail.ui.common.ProFlow
import com.zaldera.mail.ui.reader.SystemActions
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_cancel
import com.zaldera.mail.ui.resources.c3_check_now
import com.zaldera.mail.ui.resources.c3_copied
import com.zaldera.mail.ui.resources.c3_copy_key
import com.zaldera.mail.ui.resources.c3_manage_devices
import com.zaldera.mail.ui.resources.c3_ok
import com.zaldera.mail.ui.resources.c3_open_link
import org.jetbrains.compose.resources.stringResource

/** The flow panel's subtle "Cancel" button; cancels the running flow. */
@Composable
private fun flowPanelCancelButton(c: ProController) {
    // Keyed on c, the handler lambda stays the same instance across recompositions, so OneBButton
    // sees an unchanged onClick.
    val onCancel = remember(c) { { c.cancelFlow() } }
    OneBButton(
        stringResource(Res.string.c3_cancel),
        onCancel,
        style = OneBButtonStyle.Subtle,
    )
}

@Composable
private fun flowPanelLinkRow(c: ProController, flow: ProFlow) {
    // The cast runs when the button is clicked, so flow must be a ProFlow.Browser; any other flow
    // throws ClassCastException there. Keying on flow rebuilds the handler whenever a new flow
    // arrives.
    val onOpen = remember(c, flow) { { c.open((flow as ProFlow.Browser).url) } }
    OneBButton(
        stringResource(Res.string.c3_open_link),
        onOpen,
        leadingIcon = FluentIcons.open,
    )
    Spacer(Modifier.width(8.dp))
    val onCancel = remember(c) { { c.cancelFlow() } }
    OneBButton(
        stringResource(Res.string.c3_cancel),
        onCancel,
        style = OneBButtonStyle.Subtle,
    )
}

@Composable
private fun flowPanelOkButton(c: ProController) {
    val onOk = remember(c) { { c.dismissFlow() } }
    OneBButton(
        stringResource(Res.string.c3_ok),
        onOk,
        style = OneBButtonStyle.Subtle,
    )
}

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
    // The arrow is appended outside the string resource, so every translation shows it unchanged.
    OneBButton(stringResource(Res.string.c3_manage_devices) + " ↗", onManage)
}

@Composable
private fun activeProCopyButton(c: ProController, copied: MutableState<Boolean>) {
    // Copies the licence text to the clipboard, if there is one,
    // and switches the button to its "Copied" state.
    val onCopy: () -> Unit = remember(c) {
        {
            c.licenceText()?.let {
                SystemActions.copyToClipboard(it)
                copied.value = true
            }
        }
    }
    // The copied flag drives both label and icon. Nothing here sets it back to false, so the
    // button stays in its "Copied" state until the caller resets it.
    OneBButton(
        stringResource(if (copied.value) Res.string.c3_copied else Res.string.c3_copy_key),
        onCopy,
        leadingIcon = if (copied.value) FluentIcons.checkmark else FluentIcons.copy,
    )
}

@Composable
private fun activeProCheckNowButton(c: ProController) {
    val onCheckNow = remember(c) { { c.checkNow() } }
    OneBButton(
        stringResource(Res.string.c3_check_now),
        onCheckNow,
        style = OneBButtonStyle.Subtle,
    )
}

private fun activeProSetEarlyAccess(c: ProController, enabled: Boolean) {
    c.setEarlyAccess(enabled)
}
