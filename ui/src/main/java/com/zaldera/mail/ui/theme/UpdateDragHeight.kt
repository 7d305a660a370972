/*
 * Saves a new message list height to the settings, then clears the drag height held in Compose
 * state.
 */
package com.zaldera.mail.ui.theme

import androidx.compose.runtime.MutableState
import com.zaldera.mail.core.api.MailServices

internal suspend fun updateDragHeight(services: MailServices, f: Float?, dragHeight: MutableState<Float?>) {
    services.settings.update { it.copy(messageListHeight = f) }
    // This runs only after the settings update returns.
    dragHeight.value = null
}
