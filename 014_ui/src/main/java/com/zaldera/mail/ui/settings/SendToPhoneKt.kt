package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.dx1_back
import com.zaldera.mail.ui.resources.dx1_lead
import com.zaldera.mail.ui.resources.dx1_send_to_phone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

@Composable
fun SendToPhonePage(
    onBack: () -> Unit,
) {
    val services = LocalServices.current
    val scope: CoroutineScope = rememberCoroutineScope()
    val accounts by services.accounts.accounts.collectAsState()
    // Created once for this page's lifetime, so the services, scope and label from the first
    // composition are kept.
    val st = remember { SendToPhoneState.of(services, scope, getAppLabel()) }

    // Keyed on st, which never changes, so dispose runs once, when the page leaves composition.
    DisposableEffect(st) { onDispose { st.dispose() } }
    // Optional export hook: while a QR is waiting, hand it to qrOut on the IO dispatcher.
    // Re-run whenever the phase changes.
    val qrOut = System.getProperty("onebmail.dx1qrOut")
    // Read on every recomposition; the export effect exists only while the property is set.
    if (qrOut != null) {
        // A phase change cancels the running export before starting the next one.
        LaunchedEffect(st.phase) {
            // Any phase other than Waiting exports nothing.
            val wait = st.phase as? SendToPhoneState.Phase.Waiting
            if (wait != null) withContext(Dispatchers.IO) { sendQrToPhone(qrOut, wait) }
        }
    }

    val c = OneBTheme.colors

    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.offset(x = (-8).dp)) {
        OneBIconButton(
            FluentIcons.arrowLeft,
            stringResource(Res.string.dx1_back),
            onBack,
            size = 32.dp,
            tint = c.text,
        )
        Spacer(Modifier.width(6.dp))
        OneBText(stringResource(Res.string.dx1_send_to_phone), style = OneBTheme.typography.title2, color = c.text)
    }
    OneBText(
        stringResource(Res.string.dx1_lead),
        style = OneBTheme.typography.body,
        color = c.text3,
        modifier = Modifier.padding(top = 4.dp, end = 24.dp, bottom = 16.dp),
    )

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The card takes whatever width is left after the 16dp spacer and the fixed 284dp accounts
        // column.
        MainCard(st, Modifier.weight(1f))
        Spacer(Modifier.width(16.dp))
        AccountsColumn(st, accounts, Modifier.width(284.dp))
    }
    // The strip gets file = true only in FILE mode.
    SecurityStrip(file = st.mode == SendToPhoneState.Mode.FILE)
}
