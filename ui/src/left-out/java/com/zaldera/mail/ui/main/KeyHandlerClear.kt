/*
 * Effect cleanup that clears the chrome's key handler when the effect leaves composition.
 */
package com.zaldera.mail.ui.main

import androidx.compose.runtime.DisposableEffectResult

import com.zaldera.mail.ui.WindowChrome

internal class KeyHandlerClear(private val chrome: WindowChrome) : DisposableEffectResult {
    override fun dispose() { chrome.keyHandler = null }
}
