package com.zaldera.mail.ui.common

/**
 * What the UI shows for the update flow.
 */
sealed interface UpdateState {
    /** Nothing to show. [lastCheck] = time of the last check, if any. */
    data class Idle(val lastCheck: Long?) : UpdateState

    /**
     * Carries no data, so one shared instance serves every use. Unlike [UpToDate], it has no
     * timestamp.
     */
    data object Checking : UpdateState

    /** Checked and already on the latest version. */
    data class UpToDate(val checkedAt: Long) : UpdateState

    /**
     * Holds only [info], with no progress fraction, unlike [Downloading].
     */
    data class Available(val info: UpdateInfo) : UpdateState

    /** Download in progress; [fraction] is the part done so far. */
    data class Downloading(val info: UpdateInfo, val fraction: Float) : UpdateState

    data class Ready(val info: UpdateInfo) : UpdateState

    /**
     * [info] is required here, while [Failed] may have none.
     */
    data class Installing(val info: UpdateInfo) : UpdateState

    /**
     * @param kind failure token describing what went wrong.
     * @param userInitiated true when the failed action was started by the user.
     * @param info the version involved, if any.
     */
    data class Failed(
        val kind: String,
        val detail: String,
        val userInitiated: Boolean,
        val info: UpdateInfo? = null,
    ) : UpdateState

    /** The app was updated from version [from] to [to], with optional [notes]. */
    data class Updated(val from: String, val to: String, val notes: String?) : UpdateState
}
