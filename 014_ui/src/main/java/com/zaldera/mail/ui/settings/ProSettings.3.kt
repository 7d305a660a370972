package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.resources.Res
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
import org.jetbrains.compose.resources.stringResource

// A settings line with an icon, a title, an optional subtitle and trailing actions.
@Composable
private fun FlowLine(icon: ImageVector, text: String, sub: String?, tint: Color, actions: @Composable () -> Unit) {
    val C = OneBTheme.colors
    Row(
        modifier = Modifier.padding(start = 46.dp, top = 12.dp).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon has no content description, so accessibility services read only the title and
        // subtitle.
        OneBIcon(icon, null, size = 18.dp, tint = tint)
        Spacer(Modifier.width(8.dp))
        // Weight 1 makes the text column take all width left over after the icon and actions, so
        // the actions stay at the end and long text wraps instead of pushing them off.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The title turns red only when the tint is exactly the theme's danger colour; any
            // other tint, however close, leaves it in normal text colour.
            OneBText(text, style = OneBTheme.typography.body, color = if (tint == C.danger) C.danger else C.text)
            // A null subtitle adds no caption row; an empty string still adds one.
            if (sub != null) {
                OneBText(sub, style = OneBTheme.typography.caption, color = C.text3)
            }
        }
        // This fixed gap keeps the actions apart from wrapped text.
        Spacer(Modifier.width(12.dp))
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
