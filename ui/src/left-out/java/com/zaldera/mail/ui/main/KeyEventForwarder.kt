package com.zaldera.mail.ui.main

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent

/**
 * Stable `onKeyEvent` callback that forwards to the current value of
 * [keyHandler].
 */
internal class KeyEventForwarder(
    private val keyHandler: State<(KeyEvent) -> Boolean>,
) : (KeyEvent) -> Boolean {
    /**
     * Reads the State on each event, so handler changes apply without a new callback.
     */
    override fun invoke(e: KeyEvent): Boolean = keyHandler.value(e)
}
