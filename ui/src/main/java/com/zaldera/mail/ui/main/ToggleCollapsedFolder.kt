package com.zaldera.mail.ui.main

import androidx.compose.runtime.State
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Account

/** Toggles a folder-tree node's collapsed state, pruning keys of gone accounts. */
suspend fun toggleCollapsedFolder(
    services: MailServices,
    key: String,
    accounts: State<List<Account>>,
) {
    services.settings.update { s ->
        val collapsed = s.collapsedFolders ?: emptySet()
        // Prune keys of removed accounts using the account list at toggle time
        // (`accounts`). The "fav" sentinel survives; stale account keys drop out.
        val pruned = collapsed.filter { k ->
            k == "fav" || accounts.value.any { it.id.value == k }
        }.toSet()
        // Pruning runs before this check. A key that pruning dropped therefore counts as absent,
        // and toggling it adds it back instead of removing it.
        s.copy(collapsedFolders = if (key in pruned) pruned - key else pruned + key)
    }
}
