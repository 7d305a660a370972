package com.zaldera.mail.ui.common

import java.nio.file.Path

/**
 * Unavailable is a separate outcome from the user cancelling.
 */
sealed interface PickResult {
    /** The paths the user chose. */
    data class Picked(val paths: List<Path>) : PickResult

    /** The user dismissed the dialog. */
    data object Cancelled : PickResult

    /** The native dialog can't be used here. */
    data object Unavailable : PickResult
}
