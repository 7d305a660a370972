package com.zaldera.mail.ui.calm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.IntOffset
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.ProUpsellMenu
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.settings.SettingsSection

/**
 * The calm layer's background work on the main screen: while Piles is unlocked, each
 * conversation leaving its pile (a reply came in) gets a toast that can put it back; while
 * locked, the upsell a pile hover button asked for.
 */
@Composable
fun CalmHost(state: MainState) {
    val services = LocalServices.current
    val piles = Piles.service() ?: return
    val on = Piles.on()
    // Relaunched when the service or the entitlement changes; locked, nothing is watched.
    LaunchedEffect(piles, on) {
        if (on) calmHostExitWatcher(piles, state)
    }
    // Screenshot of the pile toast, with the sample data only.
    if (services.isFake && System.getProperty("onebmail.shotPro") == "piles-toast") {
        LaunchedEffect(piles) { calmHostToastLoop(piles, state) }
    }
    // The upsell a locked pile hover button asked for, where it was clicked.
    val upsellAt = CalmUi.pileUpsellAt
    ProUpsellMenu(upsellAt != null, ProFeature.PILES, { CalmUi.pileUpsellAt = null },
        { state.settingsSection = SettingsSection.PRO }, MenuAnchor.AtPoint(upsellAt ?: IntOffset.Zero))
}
