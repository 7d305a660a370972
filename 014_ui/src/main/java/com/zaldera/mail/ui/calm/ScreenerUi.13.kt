package com.zaldera.mail.ui.calm

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ScreenerSeed
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.HostedDialog

@Composable
private fun ScreenerArt() {
    val c = OneBTheme.colors
    Canvas(Modifier.size(168.dp, 128.dp)) { screenerArtDraw(c, this) }
}

/**
 * The screener first-run setup. Shows nothing when the screener service is unavailable.
 */
@Composable
fun ScreenerSetupDialog(onDismiss: () -> Unit) {
    val services = LocalServices.current
    val pro = services.pro
    val inbox = pro?.inbox
    val screener = inbox?.screener ?: return
    val svc = screener
    val colors = OneBTheme.colors
    val typo = OneBTheme.typography
    val scope = rememberCoroutineScope()
    val settingsState = services.settings.values.collectAsState()
    val seed = remember { mutableStateOf<ScreenerSeed?>(null) }
    // Keyed on Unit, so the preview loads once per entry into composition; until it returns, the
    // seed stays null.
    LaunchedEffect(Unit) { seed.value = svc.seedPreview() }

    // All three screener options start enabled.
    val written = remember { mutableStateOf(true) }
    val recent = remember { mutableStateOf(true) }
    val domain = remember { mutableStateOf(true) }
    // Reminder time falls back to 09:00 when none is stored.
    val remind = remember { mutableStateOf(settingsState.value.inboxPro.screenerRemind ?: "09:00") }
    // The reminder starts switched off when no time is stored, even though the shown time falls
    // back to 09:00.
    val remindOn = remember { mutableStateOf(settingsState.value.inboxPro.screenerRemind != null) }
    // These remembered values read settings once, on first composition; later settings changes do
    // not reset the user's edits.
    val target = remember { mutableStateOf(settingsState.value.inboxPro.screenedOutTo) }

    HostedDialog {
        screenerSetupContent(onDismiss, colors, typo, seed, written, recent, domain, remindOn, remind, target, scope, svc, services)
    }
}
