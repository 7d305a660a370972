package com.zaldera.mail.ui.settings

import androidx.compose.runtime.DisposableEffectResult

/** Stops the sender when the screen leaves composition. */
class StopOnDispose(private val st: SendToPhoneState) :
    DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves or its keys change.
     */
    override fun dispose() {
        st.stop()
    }
}
