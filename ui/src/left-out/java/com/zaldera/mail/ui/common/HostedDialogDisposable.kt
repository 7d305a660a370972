package com.zaldera.mail.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult

/** Al desecharse, quita el contenido del host si sigue siendo el suyo. */
internal class HostedDialogDisposable(
    private val host: DialogHost,
    private val content: (@Composable () -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        // The check keeps a dialog shown later by someone else from being cleared here.
        if (host.content == content) host.content = null
    }
}
