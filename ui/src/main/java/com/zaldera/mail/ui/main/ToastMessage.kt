package com.zaldera.mail.ui.main

import androidx.compose.runtime.Immutable

/**
 * A queued toast — text plus an id.
 */
@Immutable data class ToastMessage(
    val text: String,
    val id: Long,
    /**
     * Optional inverse action, invoked when the user taps the toast's
     * "Undo" label.
     */
    val undo: (suspend () -> Unit)? = null,
    /** Optional second line. */
    val detail: String? = null,
    /** Extra (non-Undo) actions, as label and action. */
    val extra: List<Pair<String, () -> Unit>> = emptyList(),
    /** Info treatment. */
    val info: Boolean = false,
)
