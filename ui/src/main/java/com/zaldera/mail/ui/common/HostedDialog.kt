package com.zaldera.mail.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme

/**
 * Shows [content] as a modal card over the window. Inside the main window the dialog host draws
 * it above everything else; where no host is provided (a compose window) it opens in a popup.
 */
@Composable
fun HostedDialog(content: @Composable () -> Unit) {
    val host = LocalDialogHost.current
    val latest = rememberUpdatedState(content)
    if (host == null) {
        Popup(alignment = Alignment.Center, properties = PopupProperties(focusable = true)) {
            DialogFrame { latest.value() }
        }
        return
    }
    DisposableEffect(host) {
        // The host draws this lambda, which reads the latest content, so recompositions here
        // reach it without setting it again.
        val c: @Composable () -> Unit = { DialogFrame { latest.value() } }
        host.content = c
        // A dialog hosted later by someone else is left alone.
        onDispose { if (host.content === c) host.content = null }
    }
}

/** The scrim over the window with the card centred on it; clicks on the scrim are swallowed. */
@Composable
private fun DialogFrame(content: @Composable () -> Unit) {
    val colors = OneBTheme.colors
    Box(
        Modifier
            .fillMaxSize()
            .background(colors.scrim)
            .clickable(remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.clip(OneBShapes.xxl)) { content() }
    }
}
