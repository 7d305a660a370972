package com.zaldera.mail.desktop

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Runs forever and calls [onQuit] each time a Quit event is collected from [quit].
 */
internal suspend fun collectQuit(quit: MutableSharedFlow<Unit>, onQuit: () -> Unit) {
    // A shared flow never completes, so this returns only when the calling coroutine is cancelled.
    quit.collect { onQuit() }
}
