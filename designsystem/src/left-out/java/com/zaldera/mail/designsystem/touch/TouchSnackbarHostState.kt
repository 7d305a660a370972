/*
 * Holds the one snackbar shown at a time as Compose state, so composables reading current redraw
 * when it changes. show suspends its caller until the SnackbarData resolves the continuation, and
 * clearIf removes an entry only while it is still the current one.
 */
package com.zaldera.mail.designsystem.touch

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.suspendCancellableCoroutine

@Stable
class TouchSnackbarHostState {
    var current: SnackbarData? by mutableStateOf(null)
        private set

    /** Dismiss any current snackbar, show a new one and suspend until it resolves. */
    suspend fun show(message: String, actionLabel: String? = null, durationMs: Long = 4000L): SnackbarResult {
        current?.dismiss()
        return suspendCancellableCoroutine { cont ->
            val data = SnackbarData(message, actionLabel, durationMs, cont)
            current = data
            // Compares by identity, so cancelling an older caller never clears a newer snackbar.
            cont.invokeOnCancellation { if (current === data) current = null }
        }
    }

    internal fun clearIf(data: SnackbarData) {
        if (current === data) current = null
    }
}
