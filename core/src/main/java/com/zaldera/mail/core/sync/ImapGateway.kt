package com.zaldera.mail.core.sync

import com.fsck.k9.mail.store.imap.ImapSession
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole

/**
 * Acceso a la sesión IMAP de cada cuenta.
 */
interface ImapGateway {
    /**
     * Ejecuta [block] sobre la sesión de la cuenta en la cola de control
     * (acciones del usuario).
     */
    suspend fun <T> onControl(accountId: AccountId, block: (ImapSession) -> T): T

    /**
     * Ejecuta [block] sobre la sesión de la cuenta. [retry] indica si se reintenta
     * ante fallos.
     */
    suspend fun <T> onWork(accountId: AccountId, retry: Boolean = true, block: (ImapSession) -> T): T
    /** Carpeta por rol. */
    suspend fun roleFolder(accountId: AccountId, role: FolderRole): Pair<Folder, Boolean>
    /** Crea la carpeta [folder] en el servidor. */
    suspend fun createOnServer(folder: Folder)
    /**
     * This is not suspending, so it can be read inside a block passed to onControl or onWork,
     * which are plain, non-suspending lambdas.
     */
    fun capabilities(accountId: AccountId): Set<String>
    /** Carpeta por la primera ruta de [names]; por defecto no soportado. */
    suspend fun namedFolder(accountId: AccountId, names: List<String>): Pair<Folder, Boolean> =
        throw UnsupportedOperationException("namedFolder")
    /** Programa un refresco de la carpeta. */
    fun requestFolderSync(folderId: FolderId)
}
