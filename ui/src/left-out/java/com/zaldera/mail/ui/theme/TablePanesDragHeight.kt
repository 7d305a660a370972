package com.zaldera.mail.ui.theme

import androidx.compose.runtime.MutableState
import com.zaldera.mail.core.api.MailServices

/**
 * Persist the table view's reader height, then clear the transient drag height.
 */
private suspend fun updateDragHeight(services: MailServices, f: Float?, dragHeight: MutableState<Float?>) {
    services.settings.update { it.copy(tableReaderDragHeightDp = f) }
    // This runs only after the settings update returns, so if the update throws, the drag height
    // is kept.
    dragHeight.value = null
}
