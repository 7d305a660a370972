package com.zaldera.mail.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import java.nio.file.Path
import kotlin.coroutines.resume

/** Holds the one pending request of the in-app file picker. */
class InAppPickerHost {

    class Pending(
        val request: FileRequest,
        internal val cont: CancellableContinuation<List<Path>?>,
    )

    var pending by mutableStateOf<Pending?>(null)
        private set

    /** Suspends until [finish] is called. */
    suspend fun pick(request: FileRequest): List<Path>? = suspendCancellableCoroutine { c ->
        pending?.cont?.takeIf { it.isActive }?.resume(null) // an earlier request is answered with null
        val p = Pending(request, c)
        pending = p
        // Clears only its own request, since a newer pick may already have replaced it.
        c.invokeOnCancellation { if (pending === p) pending = null }
    }

    fun finish(result: List<Path>?) {
        val p = pending ?: return
        // Cleared first, so a repeated finish returns early instead of resuming the same
        // continuation twice.
        pending = null
        if (p.cont.isActive) p.cont.resume(result)
    }
}
