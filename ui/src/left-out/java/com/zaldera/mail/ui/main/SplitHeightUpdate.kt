package com.zaldera.mail.ui.main

import androidx.compose.runtime.MutableState

import com.zaldera.mail.core.api.MailServices

/** Persists the reader/editor split [f] and clears its drag override. */
internal suspend fun updateSplitHeight(
    services: MailServices,
    f: Float,
    dragHeight: MutableState<Float?>,
) {
    services.settings.update { it.copy(splitHeight = f) }
    // Cleared after the update returns; if update throws, the drag height stays.
    dragHeight.value = null
}
