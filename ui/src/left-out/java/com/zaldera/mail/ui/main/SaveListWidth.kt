package com.zaldera.mail.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

import com.zaldera.mail.core.api.MailServices

/** Persist the drag-resolved width of the conversation-list splitter as the new default. */
private suspend fun saveListWidth(services: MailServices, w: Dp, dragList: MutableState<Dp?>) {
    services.settings.update { it.copy(listWidthDp = w.value) }
    // Cleared only after the suspending save returns, so the stored width takes over.
    dragList.value = null
}
