package com.zaldera.mail.desktop

import androidx.compose.ui.input.key.KeyEvent

import com.zaldera.mail.ui.WindowChrome

// Dispatches to the WindowChrome's key handler once it's published. Reads the shared ref's
// value at event time rather than whatever existed at compose time.
internal class ChromeKeyHandler(
    private val chromeRef: Array<WindowChrome?>,
) : (KeyEvent) -> Boolean {
    /**
     * Returns false, meaning the event is not handled, when no chrome is published yet or it has
     * no key handler.
     */
    override fun invoke(event: KeyEvent): Boolean = chromeRef[0]?.keyHandler?.invoke(event) ?: false
}
