package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.api.UNDO_SEND_CHOICES
import com.zaldera.mail.core.api.undoSendDelaySeconds
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBSegmented
import com.zaldera.mail.designsystem.OneBSwitch
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.AppSendLater
import com.zaldera.mail.ui.common.ProBadge
import com.zaldera.mail.ui.common.SendLaterMethod
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.M1_undo_sent
import com.zaldera.mail.ui.resources.c3_f_later
import com.zaldera.mail.ui.resources.c3_retry
import com.zaldera.mail.ui.resources.main_cmd_undo
import com.zaldera.mail.ui.resources.main_off
import com.zaldera.mail.ui.resources.pf1_later_note
import com.zaldera.mail.ui.resources.pf1_later_note_open
import com.zaldera.mail.ui.resources.pf1_later_note_tray
import com.zaldera.mail.ui.resources.settings_compose
import com.zaldera.mail.ui.resources.settings_undo_seconds
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Compose settings: how long a sent message can still be taken back, and (Pro) whether scheduled
 * messages go out in the background, with the state of the wake-up that sends them.
 */
@Composable
fun ComposeSection() {
    val services = LocalServices.current
    val settings by services.settings.values.collectAsState()
    val scope = rememberCoroutineScope()
    val colors = OneBTheme.colors
    SectionTitle(stringResource(Res.string.settings_compose), null)

    // Undo send: the hold before a message really leaves.
    SubTitle(stringResource(Res.string.main_cmd_undo) + " · " + stringResource(Res.string.M1_undo_sent))
    val off = stringResource(Res.string.main_off)
    OneBSegmented(
        options = UNDO_SEND_CHOICES.map { if (it == 0) off else stringResource(Res.string.settings_undo_seconds, it) },
        selected = UNDO_SEND_CHOICES.indexOf(settings.undoSendDelaySeconds()).coerceAtLeast(0),
        onSelect = { i -> scope.launch { services.settings.update { it.copy(undoSendSeconds = UNDO_SEND_CHOICES[i]) } } },
        modifier = Modifier.padding(bottom = 22.dp),
    )

    // Send later is a Pro feature and needs the Pro services.
    if (services.pro == null) return
    val allowed = proAllowed(ProFeature.SEND_LATER)
    val controller = AppSendLater.controller
    val note = when (controller?.method ?: SendLaterMethod.WINDOWS_TASK) {
        SendLaterMethod.TRAY_AUTOSTART -> Res.string.pf1_later_note_tray
        SendLaterMethod.APP_OPEN -> Res.string.pf1_later_note_open
        else -> Res.string.pf1_later_note
    }
    ToggleRow(FluentIcons.mailClock, stringResource(Res.string.c3_f_later), stringResource(note)) {
        // Without Pro the row shows the badge only.
        if (allowed) {
            OneBSwitch(
                checked = settings.sendLaterBackground,
                onCheckedChange = { v -> scope.launch { services.settings.update { it.copy(sendLaterBackground = v) } } },
            )
        } else ProBadge()
    }
    // A wake-up that could not be set says why and offers to set it again.
    val status = controller?.status?.collectAsState()?.value
    if (allowed && status != null && !status.ready) {
        Row(Modifier.padding(start = 16.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            StatusOk(status.detail ?: "", ok = false)
            Spacer(Modifier.width(12.dp))
            OneBButton(stringResource(Res.string.c3_retry), { controller.repair() })
        }
    }
}
