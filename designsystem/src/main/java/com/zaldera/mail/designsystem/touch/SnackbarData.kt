/*
 * Holds one snackbar's content and resumes a waiting continuation with its result. The first call
 * to performAction or dismiss sets that result, and any later call does nothing.
 */
package com.zaldera.mail.designsystem.touch

import androidx.compose.runtime.Stable
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

@Stable
class SnackbarData(
    val message: String,
    val actionLabel: String?,
    val durationMs: Long,
    private val cont: CancellableContinuation<SnackbarResult>,
    /** True to show a countdown over [durationMs]. */
    val countdown: Boolean = false,
    /** Optional custom body text. */
    val detail: String? = null,
) {
    /**
     * Set by the first call that resumes the continuation, so a second call cannot resume it
     * again, which would throw.
     */
    internal var done = false
    fun performAction() { if (!done) { done = true; cont.resume(SnackbarResult.ActionPerformed) } }
    fun dismiss() { if (!done) { done = true; cont.resume(SnackbarResult.Dismissed) } }
}
