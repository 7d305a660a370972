/*
 * Adds or removes a folder id in the favorite-folders setting.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Folder

/** Toggles [f] in [MailServices.settings]' favorite-folder list. */
suspend fun toggleFavoriteFolder(services: MailServices, f: Folder) {
    services.settings.update { s ->
        val cur = s.favoriteFolders ?: emptyList()
        // A null list counts as empty, and toggling appends at the end.
        s.copy(favoriteFolders = if (f.id.value in cur) cur - f.id.value else cur + f.id.value)
    }
}
