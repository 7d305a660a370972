package com.zaldera.mail.ui.common

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBDialog

/**
 * Dialog shell of the date/time picker: an 800 dp wide [OneBDialog] that is dismissed
 * through [onDismiss] and shows [content] inside.
 */
@Composable
private fun ProDateTimeDialogBody(
    onDismiss: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    OneBDialog(onDismiss, Modifier.width(800.dp)) {
        content()
    }
}

// Puts a lambda that always draws the latest content into the host and takes it out again on dispose.
private fun DisposableEffectScope.hostedDialogEffect(
    host: DialogHost,
    latest: State<@Composable () -> Unit>,
): DisposableEffectResult {
    // Reading latest.value inside the lambda lets the host show newer content without this effect
    // running again.
    val c: @Composable () -> Unit = { latest.value() }
    host.setContent(c)
    // Hands back the same lambda instance that was set, so the host can tell which content to
    // clear.
    return onDispose { host.clearContent(c) }
}
