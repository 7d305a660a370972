package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.dx1_back_to_pairing
import com.zaldera.mail.ui.resources.dx1_connect_another
import com.zaldera.mail.ui.resources.dx1_err_expired_text
import com.zaldera.mail.ui.resources.dx1_err_expired_title
import com.zaldera.mail.ui.resources.dx1_err_closed_text
import com.zaldera.mail.ui.resources.dx1_err_closed_title
import com.zaldera.mail.ui.resources.dx1_err_mismatch_text
import com.zaldera.mail.ui.resources.dx1_err_mismatch_title
import com.zaldera.mail.ui.resources.dx1_err_nonet_text
import com.zaldera.mail.ui.resources.dx1_err_nonet_title
import com.zaldera.mail.ui.resources.dx1_err_net_text
import com.zaldera.mail.ui.resources.dx1_err_net_title
import com.zaldera.mail.ui.resources.dx1_err_net_wifi
import com.zaldera.mail.ui.resources.dx1_err_net_wifi_sub
import com.zaldera.mail.ui.resources.dx1_err_net_fw
import com.zaldera.mail.ui.resources.dx1_err_net_fw_sub
import com.zaldera.mail.ui.resources.dx1_err_net_vpn
import com.zaldera.mail.ui.resources.dx1_err_net_vpn_sub
import com.zaldera.mail.ui.resources.dx1_retry
import com.zaldera.mail.ui.resources.dx1_try_again
import com.zaldera.mail.ui.settings.SendToPhoneState.Failure
import com.zaldera.mail.ui.settings.SendToPhoneState.Phase
import org.jetbrains.compose.resources.stringResource

/**
 * Renders the body for a failed phase. The when is the function's expression over the Failure
 * enum, so it must stay exhaustive: a new Failure value will not compile until it gets a branch
 * here.
 */
@Composable
private fun ColumnScope.FailedBody(st: SendToPhoneState, p: Phase.Failed) = when (p.failure) {
    Failure.MISMATCH -> {
        Hero(FluentIcons.shieldDismiss, tone = 2)
        Title(stringResource(Res.string.dx1_err_mismatch_title))
        // The mismatch text takes p.device as its format argument.
        Body(stringResource(Res.string.dx1_err_mismatch_text, p.device))
        Actions { OutlineButton(stringResource(Res.string.dx1_retry)) { st.retry() } }
    }
    Failure.EXPIRED -> {
        Hero(Dx1Icons.timer, tone = 2)
        Title(stringResource(Res.string.dx1_err_expired_title))
        Body(stringResource(Res.string.dx1_err_expired_text))
        // Only this branch calls reset() instead of retry().
        Actions { PrimaryButton(stringResource(Res.string.dx1_connect_another)) { st.reset() } }
    }
    Failure.CLOSED -> {
        Hero(FluentIcons.plugDisconnected, tone = 2)
        Title(stringResource(Res.string.dx1_err_closed_title))
        Body(stringResource(Res.string.dx1_err_closed_text))
        Actions { PrimaryButton(stringResource(Res.string.dx1_back_to_pairing)) { st.retry() } }
    }
    // Both network failures share the icon and the retry action; noNet only switches the title and
    // text and hides the list of causes.
    Failure.UNREACHABLE, Failure.NO_NETWORK -> {
        val noNet = p.failure == Failure.NO_NETWORK
        Hero(FluentIcons.plugDisconnected, tone = 2)
        Title(stringResource(if (noNet) Res.string.dx1_err_nonet_title else Res.string.dx1_err_net_title))
        Body(stringResource(if (noNet) Res.string.dx1_err_nonet_text else Res.string.dx1_err_net_text))
        // The cause list appears only for UNREACHABLE, with its width capped at 400 dp.
        if (!noNet) {
            Column(Modifier.padding(top = 14.dp).widthIn(max = 400.dp)) {
                Cause(Dx1Icons.wifi, stringResource(Res.string.dx1_err_net_wifi), stringResource(Res.string.dx1_err_net_wifi_sub))
                Cause(FluentIcons.shield, stringResource(Res.string.dx1_err_net_fw), stringResource(Res.string.dx1_err_net_fw_sub))
                Cause(FluentIcons.globe, stringResource(Res.string.dx1_err_net_vpn), stringResource(Res.string.dx1_err_net_vpn_sub))
            }
        }
        Actions { PrimaryButton(stringResource(Res.string.dx1_try_again)) { st.retry() } }
    }
}
