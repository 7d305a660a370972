package com.zaldera.mail.desktop

import androidx.compose.runtime.withFrameNanos

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow

// Waits for the next frame, then for `ms` milliseconds, then requests quit.
internal class QuitAfterDelay(
    private val ms: Long,
    private val quit: MutableSharedFlow<Unit>,
) {
    suspend fun run() {
        // The delay counts from the first frame after run starts, not from the call itself.
        withFrameNanos {}
        delay(ms)
        quit.tryEmit(Unit)
    }
}
