package com.zaldera.mail.ui.main

import androidx.compose.runtime.MutableState

import com.zaldera.mail.core.api.MailServices

/** Persist the drag-resolved height of the message-list splitter. */
private suspend fun saveListHeight(services: MailServices, f: Float?, dragHeight: MutableState<Float?>) {
    // A null fraction is written as is, replacing any saved height.
    services.settings.update { it.copy(listHeightFrac = f) }
    dragHeight.value = null
}
