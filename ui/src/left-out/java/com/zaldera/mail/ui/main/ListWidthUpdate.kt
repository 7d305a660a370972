package com.zaldera.mail.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

import com.zaldera.mail.core.api.MailServices

/** Persists the list-pane width ([w]) and clears its drag override. */
internal suspend fun updateListPaneWidth(
    services: MailServices,
    w: Dp,
    dragList: MutableState<Dp?>,
) {
    services.settings.update { it.copy(listPaneWidth = w) }
    // Cleared after the update returns; if update throws, the drag width stays.
    dragList.value = null
}
