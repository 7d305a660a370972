package com.zaldera.mail.core.ops

import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.OperationJournal
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.api.UndoableOperation
import com.zaldera.mail.core.model.OperationId
import com.zaldera.mail.core.sync.PendingGuard
import java.time.Clock
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImapOperationQueue(
    private val store: MailStore,
    private val journal: OperationJournal,
    private val clock: Clock,
    private val undoWindow: Duration,
    private val scope: CoroutineScope,
) : OperationQueue, PendingGuard {

    @Volatile
    private var state = Journal()
    private val lock = Mutex()

    private val undoFlow = MutableStateFlow<UndoableOperation?>(null)
    private var undoTimer: Job? = null


    override suspend fun enqueue(op: MailOperation): OperationId {
        require(op.messageIds.isNotEmpty()) { "operación sin mensajes" }
        // Duplicate ids collapse to one, and ids the store cannot find are dropped silently, so
        // msgs can be empty even though messageIds was not.
        val msgs = op.messageIds.distinct().mapNotNull { store.message(it).first() }
        when (op) {
            is MailOperation.Move, is MailOperation.Copy -> {
                // This branch only sees Move or Copy, so the cast to Copy runs only when the
                // message is not a Move.
                val t = (op as? MailOperation.Move)?.target ?: (op as MailOperation.Copy).target
                val folder = store.folder(t).first() ?: throw IllegalArgumentException("carpeta destino desconocida")
                require(msgs.all { it.accountId == folder.accountId }) { "mover o copiar entre cuentas no está permitido" }
            }
            else -> Unit
        }
        val groupId = "op-${UUID.randomUUID()}"
        val now = clock.instant()
        val queued = mutableListOf<QueuedOp>()
        lock.withLock {
            // Se planifica por separado para cada cuenta.
            for ((acc, ms) in msgs.groupBy { it.accountId }) queued += plan(groupId, op, acc, ms, now) ?: continue
            val withSteps = queued.filter { it.steps.isNotEmpty() }
            // Operations with no steps skip the worker queue and go straight to history, with the
            // cursor already at the end.
            val trivialHistory = queued.filter { it.steps.isEmpty() }.map { it.copy(cursor = it.steps.size) }
            state = state.copy(ops = state.ops + withSteps, history = prune(state.history + trivialHistory, now))
            save()
        }
        // Despertar los workers afectados para que procesen lo que acaban de encolar.
        queued.filter { it.steps.isNotEmpty() }.map { it.accountId }.distinct().forEach { wake(it) }
        val id = OperationId(groupId)
        // DESHACER: se ofrece mientras dure la ventana de deshacer.
        if (queued.isNotEmpty()) {
            undoFlow.value = UndoableOperation(id, op, now, null)
            // Cancel the previous timer so it cannot clear this newer offer early.
            undoTimer?.cancel()
            // The id check keeps a late timer from clearing a different operation's offer.
            undoTimer = scope.launch { delay(undoWindow.toMillis()); if (undoFlow.value?.id == id) undoFlow.value = null }
        }
        // The id is returned even when nothing was queued.
        return id
    }

}
