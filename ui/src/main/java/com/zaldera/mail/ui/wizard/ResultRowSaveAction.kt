package com.zaldera.mail.ui.wizard

import androidx.compose.runtime.MutableState

/** Save the typed App Password for one import-result row and collapse the editor on success. */
internal class ResultRowSaveAction(
    private val state: ImportState,
    private val id: String,
    private val password: MutableState<String>,
    private val sameDomain: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val outcome: MutableState<ImportState.SaveOutcome?>,
    private val open: MutableState<Boolean>,
) {
    suspend fun run() {
        val o = state.savePassword(id, password.value, sameDomain.value)
        // Busy is cleared whatever the outcome.
        busy.value = false
        outcome.value = o
        // Any other outcome keeps the editor open, so the typed password can be corrected and
        // retried.
        if (o == ImportState.SaveOutcome.OK) open.value = false
    }
}
