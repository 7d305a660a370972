/*
 * Shows a dialog for setting up the screener. It builds a ScreenerService over the store's dao and
 * loads its initial seeds once, off the main thread, into remembered state holders. The same
 * holders, the coroutine scope and the service are then passed to ScreenerSetupDialogBody, so the
 * loading effect and the body share that state.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ScreenerService
import com.zaldera.mail.designsystem.OneBDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ScreenerSetupDialog(
    onDismiss: () -> Unit,
) {
    val services = LocalMailServices.current
    val colors = LocalOneBColors.current
    val typo = LocalOneBTypography.current
    val scope = rememberCoroutineScope()
    // remember keeps one service instance across recompositions instead of creating a new one on
    // each redraw.
    val svc = remember { ScreenerService(services.store.dao) }

    // Stays null until the effect below finishes loading.
    val seed = remember { mutableStateOf<ScreenerSeed?>(null) }
    val written = remember { mutableStateOf<List<Triple<com.zaldera.mail.core.api.ScreenedAddress, String, Boolean>>>(emptyList()) }
    val recent = remember { mutableStateOf<List<com.zaldera.mail.data.Triage.ScreenerEmailRow>>(emptyList()) }
    val domain = remember { mutableStateOf("") }
    val remindOn = remember { mutableStateOf(true) }
    val remind = remember { mutableStateOf(EngagementReminder.ONE_WEEK) }
    val target = remember { mutableStateOf(EngagementTarget.LATER) }

    // Keyed on Unit, the effect runs once when the dialog enters composition and is cancelled if
    // the dialog leaves before loading ends.
    LaunchedEffect(Unit) {
        // initialSeeds runs on Dispatchers.Default, and the state writes after it return to the
        // effect's own context.
        val ss = withContext(Dispatchers.Default) { svc.initialSeeds() }
        seed.value = ss
        recent.value = ss.recentEmails
        // For example, new domains a, b, c, d and e give "@a, @b, @c, @d", while fewer than two
        // domains give the fixed text.
        domain.value = if (ss.newDomains.size >= 2) {
            ss.newDomains.take(4).joinToString(", ") { "@$it" }
        } else {
            "no new domains"
        }
    }

    OneBDialog(onDismiss, Modifier.width(720.dp)) {
        ScreenerSetupDialogBody(
            colors, typo, seed, written, recent, domain, remindOn, remind, target,
            onDismiss, scope, svc, services
        )
    }
}
