package com.zaldera.mail.core.ops

import com.zaldera.mail.core.api.InboxClassifier
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.OperationJournal
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.api.PendingOperation
import com.zaldera.mail.core.api.UndoableOperation
import com.zaldera.mail.core.sync.ImapGateway
import com.zaldera.mail.core.sync.ImapMailSync
import com.zaldera.mail.core.sync.PendingGuard
import java.time.Clock
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class ImapOperationQueue(
    private val store: MailStore,
    private val writer: MailStoreWriter,
    private val gateway: ImapGateway,
    private val classifier: InboxClassifier?,
    private val journal: OperationJournal,
    private val clock: Clock = Clock.systemUTC(),
    private val undoWindow: Duration = Duration.ofSeconds(10),
    private val backoffInitial: Duration = Duration.ofSeconds(2),
    private val backoffMax: Duration = Duration.ofMinutes(5),
) : OperationQueue, PendingGuard {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val json: Json = Json { configureJson(this) }

    private val lock = Mutex()
    @Volatile private var state: Journal = Journal()
    private val workers = ConcurrentHashMap<String, Pair<Job, Channel<Unit>>>()
    /** Account ids with a runner in progress. */
    private val running: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val errors = ConcurrentHashMap<String, MailError>()

    private val undoFlow = MutableStateFlow<UndoableOperation?>(null)
    private val pendingFlow = MutableStateFlow<List<PendingOperation>>(emptyList())
    private var undoTimer: Job? = null

    override val lastUndoable: StateFlow<UndoableOperation?> = undoFlow.asStateFlow()
    override val pending: StateFlow<List<PendingOperation>> = pendingFlow.asStateFlow()

    /** Journal payloads by op id. */
    private val persisted = HashMap<String, String>()
    private val loaded = CompletableDeferred<Unit>()

    init {
        (gateway as? ImapMailSync)?.setGuard(this) // register as the sync's pending-op guard
        scope.launch {
            // Decode each journal row; a row that no longer parses is removed
            // from the journal. Any failure here leaves nothing restored.
            val restored = try {
                journal.list().mapNotNull { so ->
                    val op = try {
                        json.decodeFromString(QueuedOp.serializer(), so.payload)
                    } catch (e: Exception) {
                        null
                    }
                    if (op != null) {
                        // The raw journal text is kept by op id alongside the decoded op.
                        persisted[op.id] = so.payload
                        op
                    } else {
                        // Removing the row is inside the outer try, so if this remove throws, the
                        // whole restore yields no ops.
                        journal.remove(so.id)
                        null
                    }
                }
            } catch (e: Exception) {
                emptyList()
            }

            lock.withLock {
                // Restored ops go ahead of any queued since construction.
                val live = restored.sortedBy { it.id }
                // The restored ops are sorted by id, so their relative order comes from the ids
                // and not from the journal's listing order.
                state = state.copy(ops = live + state.ops)
            }
            publish()
            // Completed after the ops are merged and published, so a caller resuming from
            // awaitLoaded already sees the restored ops in pending.
            loaded.complete(Unit)
            // Wakes each account with restored ops only after the load has completed, once per
            // account.
            restored.map { it.accountId }.distinct().forEach { wake(it) }
        }
    }

    // Snapshots of pending op ids and their source UIDs.
    @Volatile private var pendingIds: Set<String> = emptySet()
    @Volatile private var pendingSourceUids: Map<String, Set<Long>> = emptyMap()

    /** Completes once the persisted journal has been loaded. */
    suspend fun awaitLoaded() {
        loaded.await()
    }

    /** Cancels every worker and forgets them. */
    suspend fun close() {
        // Each job is joined before the map is cleared, so no worker is still running when close
        // returns.
        workers.values.forEach { (job, _) -> job.cancelAndJoin() }
        workers.clear()
    }
}
