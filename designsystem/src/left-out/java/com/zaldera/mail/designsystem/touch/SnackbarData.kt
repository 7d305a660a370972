/*
 * Holds a snackbar message and resumes its continuation with ActionPerformed or Dismissed,
 * whichever of performAction or dismiss is called first.
 */
package com.zaldera.mail.designsystem.touch

import androidx.compose.runtime.Stable

/**
 * One-shot snackbar message carrying the continuation that is resumed once
 * with its [SnackbarResult].
 */
@Stable
class SnackbarData(
    val message: String,
    val actionLabel: String?,
    val durationMs: Long,
    cont: kotlinx.coroutines.CancellableContinuation<SnackbarResult>,
) {
    private val cont: kotlinx.coroutines.CancellableContinuation<SnackbarResult> = cont
    /**
     * Guards against a second resume, which a continuation does not allow; later calls return
     * early.
     */
    internal var done = false
    fun performAction() {
        if (done) return
        done = true
        cont.resumeWith(Result.success(SnackbarResult.ActionPerformed))
    }
    fun dismiss() {
        if (done) return
        done = true
        cont.resumeWith(Result.success(SnackbarResult.Dismissed))
    }
}
