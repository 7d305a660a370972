package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

/**
 * Fuente de carpetas del escritorio con los nombres de los roles del sistema traducidos al idioma
 * elegido. Las carpetas con un rol del sistema reciben el nombre localizado de [names] si lo hay;
 * las carpetas normales y las etiquetas conservan el que tienen. El resto de consultas se delega
 * sin cambios.
 */
class LocalizedFolderStore(
    private val inner: MailStore,
    private val names: StateFlow<Map<FolderRole, String?>>,
) : MailStore by inner {

    /**
     * Regular folders and labels always keep their name. A system role missing from the map, or
     * mapped to null, also keeps its current name.
     */
    private fun Folder.localized(map: Map<FolderRole, String?>): Folder =
        if (role == FolderRole.REGULAR || isLabel) this else map[role]?.let { copy(name = it) } ?: this

    /**
     * combine re-emits whenever the folder list or the names map changes, so switching language
     * relabels folders without a new query.
     */
    override fun folders(): Flow<List<Folder>> =
        combine(inner.folders(), names) { list, map -> list.map { it.localized(map) } }

    override fun folders(accountId: AccountId): Flow<List<Folder>> =
        combine(inner.folders(accountId), names) { list, map -> list.map { it.localized(map) } }

    /**
     * A missing folder stays null, whatever names holds.
     */
    override fun folder(id: FolderId): Flow<Folder?> =
        combine(inner.folder(id), names) { folder, map -> folder?.localized(map) }
}
