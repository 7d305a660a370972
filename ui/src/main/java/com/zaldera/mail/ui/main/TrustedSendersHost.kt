package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.designsystem.OneBAlertDialog
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.dialogAction
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.cp_remove
import com.zaldera.mail.ui.resources.main_close
import com.zaldera.mail.ui.resources.settings_trusted
import com.zaldera.mail.ui.resources.settings_trusted_none
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** While [MainState.trustedSendersOpen] is set: the trusted senders, each with its remove action. */
@Composable
fun TrustedSendersHost(state: MainState, services: MailServices) {
    if (!state.trustedSendersOpen) return
    val scope = rememberCoroutineScope()
    val settings by services.settings.values.collectAsState()
    val close = { state.trustedSendersOpen = false }
    OneBAlertDialog(
        onDismiss = close,
        title = stringResource(Res.string.settings_trusted),
        icon = FluentIcons.people,
        actions = {
            Spacer(Modifier.weight(1f))
            OneBButton(stringResource(Res.string.main_close), close, Modifier.dialogAction())
        },
    ) {
        val c = OneBTheme.colors
        if (settings.trustedSenders.isEmpty()) {
            OneBText(stringResource(Res.string.settings_trusted_none), style = OneBTheme.typography.body, color = c.text2)
        }
        for (sender in settings.trustedSenders) {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                OneBText(sender, Modifier.weight(1f), style = OneBTheme.typography.body, color = c.text, maxLines = 1)
                OneBButton(
                    stringResource(Res.string.cp_remove),
                    { scope.launch { removeTrustedSender(services, sender) } },
                    style = OneBButtonStyle.Subtle,
                )
            }
        }
    }
}
