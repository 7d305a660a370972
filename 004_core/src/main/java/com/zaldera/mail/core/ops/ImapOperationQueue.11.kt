package com.zaldera.mail.core.ops

import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.OperationJournal
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.api.PendingOperation
import com.zaldera.mail.core.api.StoredOperation
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.OperationId
import com.zaldera.mail.core.sync.PendingGuard
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

class ImapOperationQueue(
    private val journal: OperationJournal,
    private val clock: Clock,
    private val undoWindow: Duration,
    private val json: Json,
) : OperationQueue, PendingGuard {

    @Volatile
    private lateinit var state: Journal

    private val errors = ConcurrentHashMap<String, MailError>()

    private val pendingFlow =
        MutableStateFlow<List<PendingOperation>>(emptyList())

    /** Serialized payloads already written to the journal, by operation id. */
    private val persisted = HashMap<String, String>() // opId -> json

    /** Ids of messages touched by unfinished operations, for the sync guard. */
    @Volatile
    private var pendingIds: Set<String> = emptySet()

    @Volatile
    private var pendingSourceUids: Map<String, Set<Long>> = emptyMap()

    private fun prune(history: List<QueuedOp>, now: Instant): List<QueuedOp> {
        // Keeps operations created within six undo windows, then only the newest 50; with a 10 s
        // window the cutoff is 60 s back, and one created exactly at the cutoff is kept.
        val cutoff = now.minus(undoWindow.multipliedBy(6)).toEpochMilli()
        return history.filterNot { it.createdAtMs < cutoff }.takeLast(50)
    }

    private suspend fun save() {
        // Publishing before journal I/O makes the guard and flow reflect the new state even while
        // writes are pending.
        publish()
        val now = clock.instant()
        val byId = state.ops.associateBy { it.id }
        // Write operations whose payload changed, then drop rows for operations that are gone.
        for ((id, op) in byId) {
            val payload = json.encodeToString(QueuedOp.serializer(), op)
            // Unchanged payloads skip the journal write, so only new or changed operations cost
            // I/O.
            if (persisted[id] != payload) {
                journal.put(
                    StoredOperation(
                        id = OperationId(id),
                        accountId = AccountId(op.accountId),
                        kind = op.spec.kind,
                        payload = payload,
                        status = if (op.attempts > 0) "retrying" else "pending",
                        attempts = op.attempts,
                        lastError = op.lastError,
                        createdAt = Instant.ofEpochMilli(op.createdAtMs),
                        updatedAt = now,
                    )
                )
                persisted[id] = payload
            }
        }
        // The subtraction builds a new set, so removing from persisted inside this loop does not
        // alter what is being iterated.
        for (removed in persisted.keys - byId.keys) {
            journal.remove(OperationId(removed))
            persisted.remove(removed)
        }
    }

    private fun publish() {
        val active = state.ops.filterNot { it.done }
        pendingIds = active.flatMap { op -> op.before.map { it.id } }.toSet()
        val src = HashMap<String, MutableSet<Long>>()
        for (op in active) {
            // Only steps not yet run count, so uids from finished steps stop guarding once
            // nextStep passes them.
            for (step in op.steps.drop(op.nextStep)) {
                val items = when (step) {
                    is Step.Move -> step.items
                    is Step.Expunge -> step.items
                    else -> emptyList()
                }
                for (l in items) {
                    l.uid?.let { src.getOrPut(l.folderId) { HashSet() }.add(it) }
                }
            }
        }
        pendingSourceUids = src
        // Inverse operations stay hidden; parts sharing a groupId show as one entry with the
        // highest attempt count and the group's error.
        pendingFlow.value = active
            .filterNot { it.isInverse }
            .groupBy { it.groupId }
            .map { (gid, parts) ->
                PendingOperation(
                    id = OperationId(gid),
                    operation = parts.first().spec.toModel(),
                    attempts = parts.maxOf { it.attempts },
                    error = errors[gid],
                )
            }
    }

    // -- Helpers -------------------------------------------------------------

    private fun flagsStep(
        steps: MutableList<Step>,
        items: List<MessageSummary>,
        flag: String,
        add: Boolean,
        bestEffort: Boolean = false,
    ) {
        // An empty selection adds no step rather than an empty one.
        if (items.isNotEmpty()) {
            steps += Step.SetFlags(
                items.map { loc(it) },
                listOf(flag),
                add,
                bestEffort,
            )
        }
    }

}
