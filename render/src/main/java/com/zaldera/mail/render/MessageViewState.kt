package com.zaldera.mail.render

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Hoisted state/controller bridge for the message view. Holds the live
 * find-in-page + text-selection readout and exposes actions. A platform
 * [Controller] is attached; state updates flow back via [report].
 */
@Stable
class MessageViewState {
    interface Controller {
        fun find(query: String, forward: Boolean, matchCase: Boolean)
        fun stopFind()
        fun copySelection()
        fun selectAll()
    }

    internal var controller: Controller? = null

    /** Live find-in-page readout; null when no result is available. */
    var findResult: MessageViewEvent.FindResult? by mutableStateOf(null)
        internal set

    /** The text currently selected in the rendered message. */
    var selectedText: String by mutableStateOf("")
        internal set

    /** The active find query. */
    var findQuery: String by mutableStateOf("")
        private set

    fun find(query: String, forward: Boolean = true, matchCase: Boolean = false) {
        // The query is recorded even when no controller is attached.
        findQuery = query
        // An empty query stops the search and clears the readout here, even with no controller
        // attached.
        if (query.isEmpty()) {
            controller?.stopFind()
            findResult = null
        } else {
            controller?.find(query, forward, matchCase)
        }
    }

    fun copySelection() = controller?.copySelection()
    fun selectAll() = controller?.selectAll()

    /** Attach/detach the platform controller. */
    fun attach(c: Controller?) {
        // Null detaches, and actions then do nothing until another controller is attached.
        controller = c
    }

    /** Applies a state update reported by the view. */
    fun report(event: MessageViewEvent) {
        // Other event types leave this state unchanged.
        when (event) {
            is MessageViewEvent.FindResult -> findResult = event
            is MessageViewEvent.SelectionChanged -> selectedText = event.text
            else -> Unit
        }
    }
}
