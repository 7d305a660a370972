package com.zaldera.mail.core.sync

import com.fsck.k9.mail.store.imap.ImapSession
import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.FolderSyncState
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.api.MessageRecord
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.thread.ConversationAssigner
import java.util.concurrent.CancellationException
import net.thunderbird.core.common.exception.MessagingException

class ImapMailSync(
    private val writer: MailStoreWriter,
    private val assigner: ConversationAssigner,
) : MailSync, ImapGateway {

    inner class AccountSyncer(private val id: String) {

        // Asigna conversaciones, guarda el estado de la carpeta y devuelve los resúmenes con su conversación.
        suspend fun storeRecords(records: List<MessageRecord>, state: FolderSyncState): List<MessageSummary> {
            val assigned = assigner.upsert(id, records, getOwn())
            // Runs only after upsert succeeds, so a failed assignment leaves the stored state
            // unchanged.
            writer.saveFolderSyncState(state)
            return records.map { r ->
                assigned[r.summary.id]?.let { r.summary.copy(conversationId = it) } ?: r.summary
            }
        }

        // Asegura que la carpeta esté SELECCIONADA en esta sesión, verificando UIDVALIDITY.
        private fun ensureSelected(s: ImapSession, f: Folder, uidValidity: Long) {
            val sel = s.selected
            if (sel == null || sel.name != f.serverId) {
                val info = s.select(f.serverId, true)  // reabrir read-only
                // UIDVALIDITY is checked only when reselecting. An already-selected folder is not
                // rechecked.
                if (info.uidValidity != uidValidity)
                    throw MessagingException("UIDVALIDITY de ${f.serverId} cambió durante la sincronización")
            }
        }

        /** Descarga TODO el historial restante, carpeta por carpeta en [order]. Saltea carpetas ya completadas. */
        suspend fun backfillAll(order: List<Folder>) {
            val pending = order.filter { f ->
                val st = writer.folderSyncState(f.id)
                // A folder stays pending when it has no saved state or its oldest synced UID is
                // above 1. A value of 500 means older mail remains, and 1 means the folder is
                // complete.
                st?.oldestSyncedUid == null || st.oldestSyncedUid!! > 1L
            }
            if (pending.isEmpty()) return
            pending.forEachIndexed { i, f ->
                setStatus(AccountSyncStatus.Syncing(f.name, i.toFloat() / pending.size))
                // Cancellation is rethrown first so the generic catch cannot swallow it. Other
                // non-connection errors skip only this folder.
                try { backfillFolder(f, Int.MAX_VALUE) } catch (ce: CancellationException) { throw ce }
                  catch (e: Exception) { if (MailErrors.isConnectionProblem(e)) throw e }  // problema de conexión: tumba el backfill entero. Si no, saltar
            }
        }

    }
}
