package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId

/**
 * Toggles the folder's membership in the favorite folders setting: appends its id when absent,
 * removes it when present.
 */
private suspend fun toggleFavorite(services: MailServices, f: Folder) {
    services.settings.update { s ->
        val cur = s.favoriteFolders ?: emptyList<FolderId>()
        // A null setting counts as empty. Removal drops only the first matching id, and adding
        // appends it at the end.
        s.copy(favoriteFolders = if (f.id in cur) cur - f.id else cur + f.id)
    }
}
