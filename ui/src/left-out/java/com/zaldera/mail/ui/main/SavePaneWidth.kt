package com.zaldera.mail.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

import com.zaldera.mail.core.api.MailServices

/** Persist the drag-resolved width as the new default; drop the transient live value. */
private suspend fun savePaneWidth(services: MailServices, w: Dp, dragFolder: MutableState<Dp?>) {
    services.settings.update { it.copy(folderWidthDp = w.value) }
    // Cleared only after the suspending save returns, so the stored width takes over.
    dragFolder.value = null
}
