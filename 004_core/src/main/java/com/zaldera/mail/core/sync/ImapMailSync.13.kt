package com.zaldera.mail.core.sync

import com.fsck.k9.mail.store.imap.IdleOutcome
import com.fsck.k9.mail.store.imap.ImapSession
import com.fsck.k9.mail.store.imap.StatusInfo
import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.FolderSyncState
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import java.security.MessageDigest
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.StateFlow

/**
 * [MailSync] e [ImapGateway] sobre sesiones IMAP de k-9.
 */
class ImapMailSync(
    private val config: SyncConfig,
    private val status: StateFlow<Map<AccountId, AccountSyncStatus>>,
) : MailSync, ImapGateway {

    // ---- El sincronizador por cuenta ----------------------------------------

    private inner class AccountSyncer {

        @Volatile
        private var stopping = false

        /** UIDs anteriores a [oldest] (todos si aún no hay ninguno) para el relleno hacia atrás. */
        private fun backfillFolder(f: Folder, st: FolderSyncState, oldest: Long?): (ImapSession) -> List<Long> =
            { s ->
                ensureSelected(s, f, st.uidValidity)
                when {
                    // With no UID known yet, the whole mailbox is taken.
                    oldest == null -> s.uidSearch("ALL")
                    // For example, oldest = 100 searches UID 1:99. The filter keeps only UIDs
                    // strictly below oldest, whatever the server returns. When oldest is 1 or
                    // less, no smaller UID exists.
                    oldest > 1L -> s.uidSearch("UID 1:${oldest - 1L}").filter { it < oldest }
                    else -> emptyList()
                }
            }

        /** IDLE sobre la Bandeja de entrada hasta que se pida parar; `false` si el servidor no admite IDLE. */
        private fun idleLoop(inbox: Folder): (ImapSession) -> Boolean =
            { s ->
                if (!s.has("IDLE")) {
                    false
                } else {
                    s.select(inbox.serverId, true)
                    // The flag is checked only after each idle call returns, so a stop waits for
                    // the current call to end.
                    while (!stopping) {
                        val outcome = s.idle(config.idleRefresh.toMillis())
                        if (outcome == IdleOutcome.CHANGED) {
                            // Only CHANGED queues work, and it syncs the inbox alone. Any other
                            // outcome just idles again.
                            request(Request.OneFolder(inbox.id))
                        }
                    }
                    true
                }
            }
    }

    companion object {

        /**
         * Lowercase hex with two digits per byte, 40 characters in total.
         */
        private fun sha1(s: String): String =
            MessageDigest.getInstance("SHA-1")
                .digest(s.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /** Nombre de fichero seguro: sin caracteres reservados ni de control, sin puntos iniciales,
         *  a lo sumo 150 caracteres. */
        internal fun safeName(name: String): String =
            name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_")
                .trim()
                .trimStart('.')
                .take(150)
                .ifEmpty { "adjunto" }
    }

    /**
     * Estado recordado de un buzón entre sesiones.
     */
    private class FolderMemo(
        /** Último STATUS conocido del buzón. */
        var status: StatusInfo? = null,
        /** Marca del último barrido completo de este buzón; EPOCH = ninguno todavía. */
        var lastFullSweep: Instant = Instant.EPOCH,
        /** Banderas por UID del buzón. */
        val flags: UidFlags = UidFlags(),
    )

    private sealed class Request {
        /**
         * Each request carries its own deferred, so a caller can await that one request being
         * done.
         */
        val done: CompletableDeferred<Unit> = CompletableDeferred()

        class Full : Request()

        class Poll : Request()

        class OneFolder(val folderId: FolderId) : Request()
    }
}
