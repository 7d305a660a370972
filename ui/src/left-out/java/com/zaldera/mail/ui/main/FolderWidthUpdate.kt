package com.zaldera.mail.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

import com.zaldera.mail.core.api.MailServices

/** Persists the folder-pane width ([w]) and clears its drag override. */
internal suspend fun updateFolderPaneWidth(
    services: MailServices,
    w: Dp,
    dragFolder: MutableState<Dp?>,
) {
    services.settings.update { it.copy(folderPaneWidth = w) }
    // Cleared only after the update returns, so a throwing update keeps the drag width.
    dragFolder.value = null
}
