package com.zaldera.mail.core.thread

import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MessageRecord
import com.zaldera.mail.core.api.ThreadIndex
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.MessageId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Asignación de conversaciones: se siembra [ThreadIndex] con las cabeceras persistidas de la
 * cuenta, se asigna el lote y se escriben mensajes y reasignaciones en una única transacción.
 */
class ConversationAssigner(private val index: ThreadIndex, private val writer: MailStoreWriter) {

    private val loaded = HashSet<AccountId>()
    private val mutex = Mutex()

    private suspend fun ensureLoaded(accountId: AccountId) {
        if (accountId in loaded) return
        val mids = writer.threadingHeaders(accountId)
        val assign = writer.conversationAssignments(accountId)
        index.load(accountId, mids, assign)
        // The account is marked only after index.load returns, so a failed read is retried on the
        // next upsert.
        loaded += accountId
    }

    /** Asigna y persiste un lote; devuelve las asignaciones message→conversation calculadas. */
    suspend fun upsert(
        accountId: AccountId,
        records: List<MessageRecord>,
        ownAddresses: Set<String>,
    ): Map<MessageId, ConversationId> = mutex.withLock {
        // Todos los mensajes del lote deben pertenecer a la cuenta.
        require(records.all { it.summary.accountId == accountId }) { "mensajes de otra cuenta" }
        // The index must hold the persisted headers before assign, or the batch could not join
        // existing conversations.
        ensureLoaded(accountId)
        val assigned = index.assign(
            accountId,
            records.map { it.summary.id to it.threading },
            ownAddresses,
        )
        val batchIds = records.mapTo(HashSet()) { it.summary.id }
        writer.transaction {
            // Las asignaciones de mensajes fuera del lote se persisten como reasignaciones.
            upsertMessages(records.map { r ->
                val conv = assigned[r.summary.id]
                // A record with no computed assignment keeps its current conversationId.
                if (conv != null) r.copy(summary = r.summary.copy(conversationId = conv)) else r
            })
            // assign may also return messages outside the batch whose conversation changed; they
            // are stored as reassignments in the same transaction as the batch.
            val moved = assigned.filterKeys { it !in batchIds }
            if (moved.isNotEmpty()) reassignConversations(moved)
        }
        assigned
    }

    /** Elimina los mensajes del índice y del almacén. */
    suspend fun remove(accountId: AccountId, ids: Collection<MessageId>): Unit = mutex.withLock {
        index.remove(accountId, ids)
        writer.removeMessages(ids)
    }

    /** Descarta el índice de la cuenta; se vuelve a cargar en el siguiente upsert. */
    suspend fun forget(accountId: AccountId) = mutex.withLock {
        index.forget(accountId)
        // Clearing the mark makes the next upsert reload from the store.
        loaded -= accountId
    }
}
