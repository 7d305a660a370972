package com.zaldera.mail.render

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Renders a [MessageContent]. Consumers depend on this interface, not on a concrete engine.
 */
interface MessageView {
    /** Diagnostic identifier of the rendering engine. */
    val engine: String get() = "text"

    /** Whether this engine can scroll to and report find-in-message matches. */
    val supportsFind: Boolean get() = false

    /**
     * Implementations report back only through onEvent. Engines leaving supportsFind false are not
     * expected to emit find results.
     */
    @Composable
    fun Content(
        content: MessageContent,
        style: MessageViewStyle,
        state: MessageViewState,
        modifier: Modifier,
        onEvent: (MessageViewEvent) -> Unit,
    )
}
