package com.zaldera.mail.ui.main

import androidx.compose.runtime.DisposableEffectResult

import com.zaldera.mail.ui.common.WindowDecor

/** On dispose, lets [WindowDecor] keep [state] if the window is being recreated. */
internal class RetainOnDispose(private val state: MainState) : DisposableEffectResult {
    /**
     * Runs on every dispose; WindowDecor decides whether recreation is happening.
     */
    override fun dispose() { WindowDecor.retainIfRecreating(state) }
}
