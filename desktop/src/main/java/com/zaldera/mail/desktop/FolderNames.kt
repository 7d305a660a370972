/*
 * Loads a localized display name for each of nine folder roles once, in a coroutine on the given
 * scope, and publishes the result as a state flow. The map stays empty until loading completes,
 * then is replaced in one assignment, so collectors see either no names or all nine.
 */
package com.zaldera.mail.desktop

import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.b1_folder_all
import com.zaldera.mail.ui.resources.b1_folder_archive
import com.zaldera.mail.ui.resources.b1_folder_drafts
import com.zaldera.mail.ui.resources.b1_folder_flagged
import com.zaldera.mail.ui.resources.b1_folder_inbox
import com.zaldera.mail.ui.resources.b1_folder_junk
import com.zaldera.mail.ui.resources.b1_folder_outbox
import com.zaldera.mail.ui.resources.b1_folder_sent
import com.zaldera.mail.ui.resources.b1_folder_trash
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString

/**
 * Resolves localized display names for [FolderRole]s from bundled compose-resource strings.
 */
class FolderNames(scope: CoroutineScope) {

    /**
     * Starting empty means readers before loading finishes get null lookups rather than partial
     * names.
     */
    private val _names = MutableStateFlow<Map<FolderRole, String>>(emptyMap())
    val names: StateFlow<Map<FolderRole, String>> = _names

    init {
        // The load is bound to the caller's scope; if that scope is cancelled first, names stays
        // empty.
        scope.launch {
            // If any single lookup throws, the whole result falls back to an empty map.
            _names.value = runCatching {
                // Roles without an entry here yield null from the map, so callers need their own
                // fallback.
                mapOf(
                    FolderRole.INBOX    to getString(Res.string.b1_folder_inbox),
                    FolderRole.DRAFTS   to getString(Res.string.b1_folder_drafts),
                    FolderRole.SENT     to getString(Res.string.b1_folder_sent),
                    FolderRole.ARCHIVE  to getString(Res.string.b1_folder_archive),
                    FolderRole.JUNK     to getString(Res.string.b1_folder_junk),
                    FolderRole.TRASH    to getString(Res.string.b1_folder_trash),
                    FolderRole.OUTBOX   to getString(Res.string.b1_folder_outbox),
                    FolderRole.ALL      to getString(Res.string.b1_folder_all),
                    FolderRole.FLAGGED  to getString(Res.string.b1_folder_flagged),
                )
            }.getOrDefault(emptyMap())
        }
    }
}
