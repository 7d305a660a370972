package com.zaldera.mail.ui.calm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.zaldera.mail.ui.settings.ScreenerActivation

@Composable
private fun ScreenerNavItemDisposeEffect() {
    // Clear any pending screener activation request when the item leaves composition
    DisposableEffect(Unit) {
        // Disposal always clears the request, so a later composition never sees a stale one.
        onDispose {
            ScreenerActivation.request = null
        }
    }
}
