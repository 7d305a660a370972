package com.zaldera.mail.designsystem.touch

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Single-snackbar slot. `show` dismisses any current snackbar and presents a new one,
 * suspending until it completes. Returns a [SnackbarResult].
 *
 * When [countdown] is true, the host should render the snackbar with a draining progress bar
 * keyed to [SnackbarData.durationMs]. When false, no progress indicator.
 */
@Stable
class TouchSnackbarHostState {

    var current: SnackbarData? by mutableStateOf(null)
        private set

    suspend fun show(
        message: String,
        actionLabel: String? = null,
        durationMs: Long = 4000L,
        countdown: Boolean = false,
        detail: String? = null,
    ): SnackbarResult {
        // dismiss any current to serialize
        current?.dismiss()
        // The call stays suspended until the continuation held by SnackbarData resumes or the
        // caller is cancelled.
        return suspendCancellableCoroutine { cont ->
            val data = SnackbarData(
                message,
                actionLabel,
                durationMs,
                cont,
                countdown,
                detail,
            )
            current = data
            // Compare by identity, since a later show may already have replaced current and this
            // cancellation must not clear the newer snackbar.
            cont.invokeOnCancellation { if (current === data) current = null }
        }
    }

    /**
     * Only clears a snackbar that is still shown, so a stale one finishing late leaves its
     * replacement in place.
     */
    internal fun clearIf(data: SnackbarData) {
        if (current === data) current = null
    }
}
