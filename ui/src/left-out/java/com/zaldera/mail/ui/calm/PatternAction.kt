package com.zaldera.mail.ui.calm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Binds a pattern string to the suspending action so it can be passed
// as a plain `() -> Unit` click handler; each call launches the action in `scope`.
internal class PatternAction(
    private val scope: CoroutineScope,
    private val onAction: suspend (String) -> Unit,
    private val pattern: String,
) : () -> Unit {
    override fun invoke() {
        // Returns without waiting; each click starts its own coroutine, so repeated clicks may run
        // onAction concurrently.
        scope.launch { onAction(pattern) }
    }
}
