package com.zaldera.mail.core.ops

import com.fsck.k9.mail.store.imap.ImapSession
import com.zaldera.mail.core.api.InboxClassifier
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MessageRecord
import com.zaldera.mail.core.api.OperationJournal
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.api.PendingOperation
import com.zaldera.mail.core.api.SenderRule
import com.zaldera.mail.core.api.StoredOperation
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.api.UndoableOperation
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.OperationId
import com.zaldera.mail.core.sync.Backoff
import com.zaldera.mail.core.sync.ImapGateway
import com.zaldera.mail.core.sync.ImapMailSync
import com.zaldera.mail.core.sync.MailErrors
import com.zaldera.mail.core.sync.PINNED_KEYWORD
import com.zaldera.mail.core.sync.PendingGuard
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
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
    /**
     * Unknown keys are ignored on read, and polymorphic types are tagged in a "type" field.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; classDiscriminator = "type" }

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
    // Snapshots of pending op ids and their source UIDs.
    @Volatile private var pendingIds: Set<String> = emptySet()
    @Volatile private var pendingSourceUids: Map<String, Set<Long>> = emptyMap()

    init {
        (gateway as? ImapMailSync)?.guard = this // register as the sync's pending-op guard
        scope.launch {
            // Decode each journal row; a row that no longer parses is removed
            // from the journal. Any failure here leaves nothing restored.
            val restoredPayloads = HashMap<String, String>()
            val restored = try {
                journal.list().mapNotNull { so ->
                    val op = try {
                        json.decodeFromString(QueuedOp.serializer(), so.payload)
                    } catch (e: Exception) {
                        null
                    }
                    if (op != null) {
                        // The raw journal text is kept by op id alongside the decoded op.
                        restoredPayloads[op.id] = so.payload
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
                val live = restored.sortedWith(CreatedAtComparator())
                restored.forEach { op -> restoredPayloads[op.id]?.let { persisted[op.id] = it } }
                // The restored ops are sorted by creation time, so their relative order is the
                // order they were queued in and not the journal's listing order.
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
            val trivialHistory = queued.filter { it.steps.isEmpty() }.map { it.copy(nextStep = it.steps.size) }
            state = state.copy(ops = state.ops + withSteps, history = prune(state.history + trivialHistory, now))
            save()
        }
        // Despertar los workers afectados para que procesen lo que acaban de encolar.
        queued.filter { it.steps.isNotEmpty() }.map { it.accountId }.distinct().forEach { wake(it) }
        val id = OperationId(groupId)
        // DESHACER: se ofrece mientras dure la ventana de deshacer.
        if (queued.isNotEmpty()) {
            undoFlow.value = UndoableOperation(id, op, now)
            // Cancel the previous timer so it cannot clear this newer offer early.
            undoTimer?.cancel()
            // The id check keeps a late timer from clearing a different operation's offer.
            undoTimer = scope.launch { delay(undoWindow.toMillis()); if (undoFlow.value?.id == id) undoFlow.value = null }
        }
        // The id is returned even when nothing was queued.
        return id
    }

    override suspend fun undo(id: OperationId): Boolean {
        // Wait for any in-flight parts to drain (bounded; in-flight part is an already-flushed point).
        withTimeoutOrNull(15_000) {
            // Polls every 50 ms for up to 15 s; if parts are still running when it times out, the filter
            // below skips them and they stay queued.
            while (state.ops.any { it.groupId == id.value && it.id in running }) delay(50)
        }
        var undone = false
        val inversePieces = mutableListOf<QueuedOp>()
        lock.withLock {
            val parts = state.ops.filter { it.groupId == id.value && it.id !in running }
            val applied = state.history.filter { it.groupId == id.value }
            if (parts.isEmpty() && applied.isEmpty()) return@withLock
            // An undo of an undo is refused and returns false.
            if ((parts + applied).any { it.isInverse }) return@withLock
            // Never auto-undo a permanent (expunging) delete.
            if (applied.any { it.steps.any { s -> s is Step.Expunge } }) return@withLock
            for (p in parts) if (p.nextStep == 0) {
                // Fully staged, never started flushing: drop it and restore the removed rows.
                revertLocal(p, executed = false)
            } else {
                // Partially flushed: revert locally and queue the inverse of the steps that already ran.
                revertLocal(p, executed = true)
                // Only steps before nextStep have run, so with nextStep 2 of 3 steps just the first two
                // are inverted.
                inverse(p, p.steps.take(p.nextStep))?.let(inversePieces::add)
            }
            for (p in applied) {
                revertLocal(p, executed = true)
                inverse(p, p.steps)?.let(inversePieces::add)
            }
            // Clearing the group's history makes a repeat undo find nothing and return false.
            state = state.copy(ops = state.ops.filterNot { it in parts } + inversePieces, history = state.history.filterNot { it.groupId == id.value })
            save()
            undone = true
        }
        // Wakes each account once, outside the lock.
        inversePieces.map { it.accountId }.distinct().forEach { wake(it) }
        if (undoFlow.value?.id == id) undoFlow.value = null
        return undone
    }

    override fun isPending(id: MessageId): Boolean = id.value in pendingIds

    /**
     * A folder with no queued work gets an empty set rather than null.
     */
    override fun pendingUids(folderId: FolderId): Set<Long> = pendingSourceUids[folderId.value] ?: emptySet()

    // Folders that queued ops for the account will still create (steps not yet run).
    override fun pendingFolders(accountId: AccountId): List<Folder> =
        state.ops.filter { it.accountId == accountId.value }.flatMap { o ->
            o.steps.drop(o.nextStep).filterIsInstance<Step.CreateFolder>().map {
                // valueOf throws IllegalArgumentException when the stored role string matches no
                // FolderRole constant, so one bad step fails the whole listing.
                Folder(FolderId(it.folderId), accountId, it.serverId, it.name, FolderRole.valueOf(it.role))
            }
        }
    private fun loc(m: MessageSummary) = Loc(m.id.value, m.folderId.value, m.uid)
    /**
     * Suspends until the store emits once (null for an unknown folder); first() throws
     * NoSuchElementException if the flow completes empty.
     */
    private suspend fun folderOf(id: FolderId): Folder? = store.folder(id).first()

    /**
     * Resolve a user operation into local changes (applied immediately) plus the
     * remote steps of a [QueuedOp]; returns null when nothing changes.
     */
    private suspend fun plan(
        groupId: String,
        op: MailOperation,
        accountId: AccountId,
        summaries: List<MessageSummary>,
        now: Instant,
    ): QueuedOp? {
        // The folder list is read once, so role checks in this plan all see the same snapshot.
        val folderById = store.folders(accountId).first().associateBy { it.id }
        val steps = mutableListOf<Step>()
        var removeLocally = false
        val touched = summaries
        val newSenderRules = mutableListOf<String>() // sender addresses learned by a tab op

        // `local` = the messages the op applies to.
        val local = when (op) {
            // ---- flags ----
            is MailOperation.SetSeen -> {
                val t = touched.filter { it.flags.seen != op.seen }
                writer.updateMessages(t.map { it.id }) { planSeenUpdate(op, it) }
                t
            }
            is MailOperation.SetFlagged -> {
                val t = touched.filter { it.flags.flagged != op.flagged }
                writer.updateMessages(t.map { it.id }) { planFlaggedUpdate(op, it) }
                flagsStep(steps, t, "\\Flagged", op.flagged)
                t
            }
            is MailOperation.SetPinned -> { // $Pinned is a custom keyword, so its step is best-effort
                val t = touched.filter { it.pinned != op.pinned }
                writer.updateMessages(t.map { it.id }) { planPinnedUpdate(op, it) }
                flagsStep(steps, t, PINNED_KEYWORD, op.pinned, bestEffort = true)
                t
            }
            is MailOperation.SetKeyword -> {
                val t = touched.filter { (op.keyword in it.flags.keywords) != op.add }
                writer.updateMessages(t.map { it.id }) { planKeywordUpdate(op, it) }
                flagsStep(steps, t, op.keyword, op.add, bestEffort = true)
                t
            }

            // ---- move (arbitrary target folder) ----
            is MailOperation.Move -> {
                val dest = folderOf(op.target)
                planMoveTo(accountId, steps, touched, role = null, explicit = dest)
                touched
            }

            // ---- move to Archive: skip messages already in Archive (no-op when already filed there) ----
            is MailOperation.Archive -> {
                planMoveTo(accountId, steps, touched, role = FolderRole.ARCHIVE, explicit = null)
                touched
            }

            // ---- delete: to Trash, or permanently if requested or already in Trash/Junk ----
            is MailOperation.Delete -> {
                val perm = mutableListOf<MessageSummary>()
                val soft = mutableListOf<MessageSummary>()

                for (m in touched) {
                    val f = folderById[m.folderId]
                    // A message whose folder is missing from the snapshot counts as not in
                    // Trash/Junk, so it goes to Trash rather than being expunged.
                    if (op.permanent || f?.role == FolderRole.TRASH || f?.role == FolderRole.JUNK)
                        perm.add(m)
                    else
                        soft.add(m)
                }

                if (soft.isNotEmpty()) planMoveTo(accountId, steps, soft, role = FolderRole.TRASH, explicit = null)
                if (perm.isNotEmpty()) {
                    steps.add(Step.Expunge(perm.map(::loc)))
                    // Permanently deleted messages leave the local store now, before the Expunge
                    // step runs remotely.
                    writer.removeMessages(perm.map { it.id })
                    removeLocally = true
                }
                touched
            }

            is MailOperation.SetJunk -> { // set one junk keyword, clear the other, and file the messages
                if (op.junk) {
                    // The junk keyword steps are queued for every message, not only those whose
                    // state differs.
                    flagsStep(steps, touched, "\$Junk", true, bestEffort = true)
                    flagsStep(steps, touched, "\$NotJunk", false, bestEffort = true)
                    planMoveTo(accountId, steps, touched, role = FolderRole.JUNK, explicit = null)
                } else {
                    flagsStep(steps, touched, "\$NotJunk", true, bestEffort = true)
                    flagsStep(steps, touched, "\$Junk", false, bestEffort = true)
                    // The junk keywords change on every message, but only those currently in Junk
                    // move back to Inbox; the rest stay where they are.
                    val fromJunk = touched.filter { folderById[it.folderId]?.role == FolderRole.JUNK }
                    planMoveTo(accountId, steps, fromJunk, role = FolderRole.INBOX, explicit = null)
                }
                touched
            }

            // ---- tab assignment (local-only) ----
            is MailOperation.SetTab -> {
                // Messages with no tab are left unchanged, as are those already on the requested
                // tab.
                val t = touched.filter { it.tab != null && it.tab != op.tab }
                writer.updateMessages(t.map { it.id }) { planTabUpdate(op, it) }
                val c = classifier
                if (op.always && c != null) {
                    val existing = c.userRules.value.map { it.pattern }.toSet()
                    // Addresses are lowercased before comparing with existing patterns, so "Bob@X"
                    // and "bob@x" count as one sender.
                    touched.map { it.from.email.lowercase() }.filter { it.isNotBlank() }.distinct().forEach { email ->
                        if (email !in existing) newSenderRules.add(email)
                        // The rule is set for every distinct sender, including ones that already
                        // have a rule, so an existing rule's tab is overwritten; only new senders
                        // go into newSenderRules.
                        c.setRule(SenderRule(email, op.tab))
                    }
                }
                t
            }

            // ---- copy into another folder, skipping messages already there ----
            is MailOperation.Copy -> {
                val dest = folderOf(op.target)
                if (dest != null) {
                    val copying = touched.filter { it.folderId != dest.id }
                    // If the target folder isn't found, no Copy step is added.
                    if (copying.isNotEmpty()) steps.add(Step.Copy(copying.map(::loc), dest.id.value, dest.serverId))
                }
                touched
            }
        }

        // Seen changes are mirrored to the server as a `\Seen` flag step.
        if (op is MailOperation.SetSeen)
            // The `\Seen` step is added here rather than in the SetSeen branch, and only for
            // messages whose seen state actually changed.
            flagsStep(steps, local, "\\Seen", op.seen)

        // A tab op with "always" still queues even when no message changes tab, because newly
        // learned sender rules must be carried in the QueuedOp.
        if (local.isEmpty() && steps.isEmpty() && newSenderRules.isEmpty()) return null // no-op
        // Each planned part gets its own random id; groupId ties together the parts of one user
        // action.
        return QueuedOp(
            id = "part-${UUID.randomUUID()}", groupId = groupId, accountId = accountId.value,
            spec = OpSpec.of(op), createdAtMs = now.toEpochMilli(), steps = steps,
            before = touched.map { SummarySnap.of(it) }, removedLocally = removeLocally,
            rules = newSenderRules,
        )
    }

    /** Restores local state for an op: re-inserts messages it removed locally, reverts the summaries
     *  of its messages and removes the classifier rules it registered. */
    private suspend fun revertLocal(p: QueuedOp, executed: Boolean) {
        val snaps = p.before.associate { it.id to it }
        // only messages removed from the store need to be re-inserted
        if (p.removedLocally) {
            writer.upsertMessages(p.before.map { s ->
                val m = s.toModel()
                // Falls back to REGULAR when the folder is missing or has no role.
                val role = store.folder(m.folderId).first()?.role ?: FolderRole.REGULAR
                MessageRecord(m, ThreadingHeaders(m.headerMessageId, null, emptyList(), m.subject, m.date,
                    listOf(m.from) + m.to + m.cc, role))
            })
        }
        // ids of all messages touched by move steps of this op
        val moved = p.steps.filterIsInstance<Step.Move>().flatMap { it.items.map { it.messageId } }.toSet()
        writer.updateMessages(snaps.keys.map { MessageId(it) }) { m -> revertLocalSnapshot(snaps, executed, moved, m) }
        if (p.rules.isEmpty()) return
        p.rules.forEach { classifier?.removeRule(it) }
    }

    /** Builds an op that undoes the given executed steps in reverse order, or null if nothing is to undo. */
    private fun inverse(p: QueuedOp, executed: List<Step>): QueuedOp? {
        val inv = mutableListOf<Step>()
        val headerIds = p.before.associate { it.id to it.headerMessageId }
        // Walk the executed steps last to first, so each undo runs against the state the later step
        // left behind.
        for (st in executed.reversed()) {
            when (st) {
                is Step.SetFlags -> inv += st.copy(items = st.items.map { it.copy(uid = null) }, add = !st.add)
                is Step.Move -> {
                    // move each message back to the folder it came from, using the uid it got in the target folder
                    for ((origin, items) in st.items.groupBy { it.folderId }) {
                        val back = items.map {
                            // Look up the message's uid in the target folder by its old uid in the step result.
                            // It is null when the message had no uid or the result has no entry for it.
                            Loc(it.messageId, st.targetFolderId, it.uid?.let { u -> st.result?.get(u.toString()) })
                        }
                        // A move has a single origin, so each source folder gets its own move back.
                        inv += Step.Move(back, origin, "")
                    }
                }
                else -> Unit
            }
        }
        // Null when none of the executed steps was a SetFlags or a Move.
        if (inv.isEmpty()) return null
        return QueuedOp(
            "part-" + UUID.randomUUID(),
            "undo-" + p.groupId,
            p.accountId,
            p.spec,
            clock.millis(),
            inv,
            before = p.before.filter { headerIds.containsKey(it.id) },
            isInverse = true,
        )
    }

    private fun wake(accountId: String) {
        // compute runs atomically for the account, so concurrent wakes share a single worker.
        val (job, signal) = workers.compute(accountId) { s, cur -> wakeLambda(accountId, s, cur) }!!
        // trySend never suspends, and a failed send is ignored.
        if (job.isActive) signal.trySend(Unit)
    }

    /** Runs the pending operations of one account step by step until the scope is cancelled. */
    internal suspend fun worker(accountId: String, signal: Channel<Unit>) {
        val backoff = Backoff(backoffInitial, backoffMax)
        while (scope.isActive) {
            val op = lock.withLock {
                // Only the first unfinished operation of the account is taken, so its operations
                // run one at a time in queue order. It is marked running under the lock before its
                // step starts.
                state.ops.firstOrNull { it.accountId == accountId && !it.done }?.also { running.add(it.id) }
            }
            if (op == null) {
                // Nothing to do: wait until new work is signalled.
                signal.receive()
                continue
            }
            try {
                val step = op.steps[op.nextStep]
                val result = execute(AccountId(accountId), op, step)
                if (result is Step.Move) afterMove(result)
                lock.withLock {
                    // The operation is looked up again by id because it may have been removed
                    // while the step ran. If it is gone, the result is dropped.
                    state.ops.firstOrNull { it.id == op.id }?.let { cur ->
                        val steps = cur.steps.toMutableList().also { it[cur.nextStep] = result }
                        val updated = cur.copy(steps = steps, nextStep = cur.nextStep + 1, attempts = 0, lastError = null)
                        errors.remove(op.groupId)
                        state = if (updated.done) {
                            state.copy(
                                ops = state.ops - cur,
                                history = prune(if (updated.isInverse) state.history else state.history + updated, clock.instant()),
                            )
                        } else {
                            state.copy(ops = state.ops.map { if (it.id == cur.id) updated else it })
                        }
                        save()
                    }
                }
                // After a success, the next failure starts again from the initial delay.
                backoff.reset()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope ends this worker instead
                // of counting as a failed step that gets retried or reverted.
                throw e
            } catch (e: Exception) {
                val err = MailErrors.from(e, AccountId(accountId))
                val step = op.steps[op.nextStep]
                val transient = err is MailError.Network || err is MailError.Authentication ||
                    (err is MailError.Server && !err.permanent)
                if (transient) {
                    // Keep the operation and retry it after a backoff delay (or earlier when signalled).
                    errors[op.groupId] = err
                    lock.withLock {
                        state = state.copy(ops = state.ops.map {
                            if (it.id == op.id) it.copy(attempts = it.attempts + 1, lastError = err.toString()) else it
                        })
                        save()
                    }
                    // The operation stops counting as running during the backoff wait, not only
                    // when the finally block runs.
                    running.remove(op.id)
                    // A new signal ends the wait early. Otherwise the delay grows from
                    // backoffInitial up to backoffMax.
                    withTimeoutOrNull(backoff.next().toMillis()) { signal.receive() }
                } else if (step is Step.SetFlags && step.bestEffort) {
                    // A best-effort step that failed is skipped.
                    lock.withLock {
                        state = state.copy(ops = state.ops
                            .map { if (it.id == op.id) it.copy(nextStep = it.nextStep + 1) else it }
                            .filterNot { it.id == op.id && it.done })
                        save()
                    }
                } else {
                    // Permanent failure: undo the local changes, drop the operation and resync the affected folders.
                    errors[op.groupId] = err
                    lock.withLock {
                        // The flag tells revertLocal whether any step already completed.
                        state.ops.firstOrNull { it.id == op.id }?.let { revertLocal(it, it.nextStep > 0) }
                        state = state.copy(ops = state.ops.filterNot { it.id == op.id })
                        save()
                    }
                    // Folder syncs are requested after the lock is released, using the folders
                    // from the operation as it was read.
                    op.before.map { FolderId(it.folderId) }.distinct().forEach { gateway.requestFolderSync(it) }
                }
            } finally {
                running.remove(op.id)
            }
        }
    }

    // ---- UID resolution ---------------------------------------------------

    /**
     * Current IMAP UID for [loc]: its own, else the resolved location's if it is in the same
     * folder, else the stored message's if that is still in the same folder.
     */
    private suspend fun resolve(loc: Loc): Long? = loc.uid
        ?: state.resolved[loc.messageId]?.takeIf { it.folderId == loc.folderId }?.uid
        ?: store.message(MessageId(loc.messageId)).first()?.takeIf { it.folderId.value == loc.folderId }?.uid

    /**
     * Ejecuta el paso contra el servidor y devuelve el paso con el resultado de la ejecución.
     */
    private suspend fun execute(acc: AccountId, op: QueuedOp, step: Step): Step = when (step) {
        is Step.CreateFolder -> {
            gateway.createOnServer(
                Folder(
                    id = FolderId(step.folderId),
                    accountId = acc,
                    serverId = step.serverId,
                    name = step.name,
                    role = FolderRole.valueOf(step.role),
                ),
            )
            // This step carries no result, so it is returned unchanged.
            step
        }
        is Step.SetFlags -> {
            val groups = executeGroup(step.items)
            // No control session is opened when no item resolves to a folder group.
            if (groups.isNotEmpty()) gateway.onControl(acc) { session -> applyFlags(groups, step, session) }
            step
        }
        is Step.Expunge -> {
            val groups = executeGroup(step.items)
            if (groups.isNotEmpty()) gateway.onControl(acc) { session -> expungeGroups(groups, session) }
            step
        }
        is Step.Copy -> {
            // A missing target folder fails the step with NotFound before any server call.
            val target = folderOf(FolderId(step.targetFolderId))
                ?: throw MailException(MailError.NotFound(acc, "carpeta destino"))
            // Take the Message-IDs from the operation's before-snapshot.
            val headerIds = op.before.mapNotNull { s -> s.headerMessageId?.let { s.id to it } }.toMap()
            val groups = executeGroup(step.items)
            if (groups.isNotEmpty()) gateway.onControl(acc) { session -> copyMissing(groups, target, headerIds, session) }
            // Pull the new copies into the target folder.
            gateway.requestFolderSync(target.id)
            step
        }
        is Step.Move -> {
            // As for Copy, an unknown target folder aborts before anything is moved.
            val target = folderOf(FolderId(step.targetFolderId))
                ?: throw MailException(MailError.NotFound(acc, "carpeta destino"))
            val headerIds = op.before.mapNotNull { s -> s.headerMessageId?.let { s.id to it } }.toMap()
            val groups = executeGroup(step.items).toMutableMap()
            // Items already covered by a uid group; only the rest can fall back to lookup by
            // Message-ID.
            val moved = groups.values.flatten().map { it.first }.toSet()
            // Messages that are in no group but have a known Message-ID are resolved
            // by Message-ID on the server.
            val unresolved = step.items.filter { it !in moved && headerIds[it.messageId] != null }
            // Items whose source folder is unknown locally are dropped here and stay where they
            // are.
            val unresolvedFolders = unresolved.mapNotNull { l -> folderOf(FolderId(l.folderId))?.let { l to it } }
            val result = HashMap<String, Long>(step.result ?: emptyMap())
            gateway.onControl(acc) { session -> moveResolved(unresolvedFolders, headerIds, groups, target, result, session) }
            // Give each moved item the uid it was moved under, so the result maps it to its new
            // uid. Items not found in any group keep their old uid.
            val resolved = step.items.map { l ->
                groups.values.flatten().find { it.first == l }
                    ?.let { (_, uid) -> l.copy(uid = uid) } ?: l
            }
            step.copy(items = resolved, targetServerId = target.serverId, result = result)
        }
    }

    /**
     * Records the new UIDs of moved messages, drops local copies that clash with them and
     * cleans up moved messages whose UID is still unknown before re-syncing the target folder.
     */
    private suspend fun afterMove(step: Step.Move) {
        val target = FolderId(step.targetFolderId)
        val uids = step.result ?: emptyMap()
        val newUids = HashMap<String, Long>()
        val vanished = mutableListOf<MessageId>()
        for (item in step.items) {
            // Result keys are old UIDs as strings; an item with no old UID or no mapping counts as
            // vanished.
            val newUid = item.uid?.let { uids[it.toString()] }
            if (newUid != null) newUids[item.messageId] = newUid else vanished += MessageId(item.messageId)
        }
        lock.withLock {
            val current = state
            val resolved = (current.resolved + newUids.mapValues { (id, uid) -> Loc(id, step.targetFolderId, uid) })
                .entries.toList().takeLast(5000).associate { it.key to it.value }
            state = current.copy(resolved = resolved)
            save()
        }
        if (newUids.isNotEmpty()) {
            val taken = writer.messageIdsByUid(target)
            // A clash is another message in the target already holding that UID; it is removed so
            // no two local messages share one UID.
            val colliding = newUids.filter { (id, uid) ->
                val holder = taken[uid]?.value
                holder != null && holder != id
            }.keys
            if (colliding.isNotEmpty()) writer.removeMessages(colliding.map { MessageId(it) })
            writer.updateMessages(newUids.keys.filter { it !in colliding }.map { MessageId(it) }) { msg ->
                val newUid = newUids[msg.id.value]!!
                msg.copy(folderId = FolderId(step.targetFolderId), uid = newUid)
            }
        }
        if (vanished.isEmpty()) return
        // Only copies already moved locally but still lacking a UID are dropped.
        val orphaned = vanished.filter { id -> val m = store.message(id).first(); m != null && m.folderId == target && m.uid == null }
        if (orphaned.isNotEmpty()) writer.removeMessages(orphaned)
        // Re-sync fetches the moved messages whose new UID stayed unknown.
        gateway.requestFolderSync(target)
    }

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
                        type = op.spec.kind,
                        payload = payload,
                        state = if (op.attempts > 0) "retrying" else "pending",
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
                    lastError = errors[gid],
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

    private suspend fun planMoveTo(acc: AccountId, steps: MutableList<Step>, items: List<MessageSummary>,
                                   role: FolderRole?, explicit: Folder?) {
        // An explicit target is used as is; otherwise the role folder is looked up and created if missing.
        val (target, create) = explicit?.let { it to false } ?: gateway.roleFolder(acc, role!!)
        if (create) steps += Step.CreateFolder(target.id.value, target.serverId, target.name, target.role.name)
        // Messages already in the target are skipped; if none remain, no Move step or local update
        // is added, though a CreateFolder step may already be.
        val moving = items.filter { it.folderId != target.id }
        if (moving.isEmpty()) return
        steps += Step.Move(moving.map(::loc), target.id.value, target.serverId)
        val ids = moving.map { it.id }.toSet()
        // The local copy is updated at planning time, before the server move runs.
        writer.updateMessages(ids) { moveToTarget(target, it) }
    }

    private suspend fun executeGroup(items: List<Loc>): Map<Folder, List<Pair<Loc, Long>>> {
        // Insertion order keeps folders in the order they first appear.
        val byFolder = LinkedHashMap<Folder, MutableList<Pair<Loc, Long>>>()
        items.forEach { l ->
            val uid = resolve(l) ?: return@forEach
            folderOf(FolderId(l.folderId))?.let { byFolder.getOrPut(it) { mutableListOf() }.add(l to uid) } }
        return byFolder
    }

    private fun ImapSession.selectRw(f: Folder, uids: Collection<Long> = emptyList()) {
        // Keeps the current read-write selection of the same mailbox; a NOOP refreshes it when the
        // UIDNEXT is unknown or some UID is not below it. Any other state selects the mailbox again.
        val s = selected
        if (s != null && s.name == f.serverId && !s.readOnly) {
            if (uids.isNotEmpty() && (s.uidNext <= 0L || uids.max() >= s.uidNext)) noop()
        } else {
            select(f.serverId, false)
        }
    }

    /**
     * Each helper casts op, so a different operation type throws ClassCastException.
     */
    private fun planSeenUpdate(op: MailOperation, m: MessageSummary) = m.copy(flags = m.flags.copy(seen = (op as MailOperation.SetSeen).seen))
    private fun planFlaggedUpdate(op: MailOperation, m: MessageSummary) = m.copy(flags = m.flags.copy(flagged = (op as MailOperation.SetFlagged).flagged))
    private fun planPinnedUpdate(op: MailOperation, m: MessageSummary) = (op as MailOperation.SetPinned).let {
        m.copy(flags = m.flags.copy(keywords = if (it.pinned) m.flags.keywords + PINNED_KEYWORD else m.flags.keywords - PINNED_KEYWORD), pinned = it.pinned) }
    private fun planTabUpdate(op: MailOperation, m: MessageSummary) = m.copy(tab = (op as MailOperation.SetTab).tab)
    private fun planKeywordUpdate(op: MailOperation, m: MessageSummary) = (op as MailOperation.SetKeyword).let {
        m.copy(flags = m.flags.copy(keywords = if (it.add) m.flags.keywords + it.keyword else m.flags.keywords - it.keyword)) }

    private fun revertLocalSnapshot(snaps: Map<String, SummarySnap>, executed: Boolean,
                                    moved: Set<String>, m: MessageSummary): MessageSummary {
        val old = snaps[m.id.value]?.toModel() ?: return m
        // Once the operation has executed, a moved message's old UID no longer applies, so it is
        // cleared instead of restored.
        return m.copy(folderId = old.folderId, uid = if (executed && m.id.value in moved) null else old.uid,
            flags = old.flags, pinned = old.pinned, tab = old.tab) }

    // Keeps a live worker for the account, or starts a new one with a conflated wake-up channel.
    private fun wakeLambda(accountId: String, key: String, cur: Pair<Job, Channel<Unit>>?): Pair<Job, Channel<Unit>> =
        if (cur != null && cur.first.isActive) cur else {
            // Wake-ups sent before the worker reads collapse into one.
            val ch = Channel<Unit>(Channel.CONFLATED)
            scope.launch { wakeWorker(accountId, ch) } to ch
        }

    private fun applyFlags(
        groups: Map<Folder, List<Pair<Loc, Long>>>, step: Step.SetFlags, s: ImapSession,
    ) {
        groups.forEach { (folder, items) ->
            val uids = items.map { it.second }
            // STORE needs the folder selected read-write. A read-only selection would reject the
            // change.
            s.selectRw(folder, uids)
            s.store(uids, step.flags, step.add)
        }
    }

    private fun expungeGroups(groups: Map<Folder, List<Pair<Loc, Long>>>, s: ImapSession) {
        groups.forEach { (f, items) ->
            val uids = items.map { it.second }
            s.selectRw(f, uids)
            // Messages must carry \Deleted before expunge removes them. Passing uids limits the
            // expunge to these messages.
            s.store(uids, listOf("\\Deleted"), true)
            s.expunge(uids)
        }
    }

    /**
     * Copy the resolved messages to [target], skipping those whose Message-ID is already found
     * in [target] and those whose folder already is [target].
     */
    private fun copyMissing(
        groups: Map<Folder, List<Pair<Loc, Long>>>,
        target: Folder,
        headerIds: Map<String, String>,
        s: ImapSession,
    ) {
        // Only messages with a known Message-ID can be checked for duplicates in the target.
        val wanted = groups.values.flatten().mapNotNull { headerIds[it.first.messageId] }.toSet()
        val present = HashSet<String>()
        // The target is selected only when there is something to search for.
        if (wanted.isNotEmpty()) {
            s.selectRw(target)
            wanted.forEach { mid ->
                if (s.uidSearch("HEADER Message-ID " + imapQuoted("<$mid>")).isNotEmpty()) present += mid
            }
        }
        groups.forEach { (f, items) ->
            if (f.id == target.id) return@forEach // no-op: already in target
            // A row with no Message-ID in headerIds is never in present, so it is always copied.
            val uids = items.filter { headerIds[it.first.messageId] !in present }.map { it.second }
            if (uids.isNotEmpty()) {
                s.selectRw(f, uids)
                s.copy(uids, target.serverId)
            }
        }
    }

    private fun moveResolved(
        unresolved: List<Pair<Loc, Folder>>, headerIds: Map<String, String>,
        groups: MutableMap<Folder, List<Pair<Loc, Long>>>, target: Folder,
        result: HashMap<String, Long>, s: ImapSession,
    ) {
        // Look up missing UIDs by Message-ID, taking the highest match
        unresolved.forEach { (l, f) ->
            s.selectRw(f)
            // Only the highest matching UID is taken. An unresolved row with no match is never
            // added to groups, so it is not moved.
            s.uidSearch("HEADER Message-ID " + imapQuoted("<${headerIds[l.messageId]}>"))
                .maxOrNull()?.let { groups[f] = groups[f].orEmpty() + (l to it) }
        }
        groups.forEach { (f, items) ->
            if (f.id == target.id) return@forEach // no-op: already in target
            val uids = items.map { it.second }
            s.selectRw(f, uids)
            val mapping = s.move(uids, target.serverId)
            // The mapping may be null. Then result gains no entries, and the moved rows keep no
            // new UID.
            mapping?.map?.forEach { (from, to) -> result[from.toString()] = to }
        }
    }

    /** Fills in the new uid for rows already in the move's target folder that have no uid yet. */
    private fun resolveUid(step: Step.Move, newUid: Map<String, Long?>, m: MessageSummary) =
        if (m.folderId.value != step.targetFolderId || m.uid != null) m
        else m.copy(uid = newUid[m.id.value]) // uid stays null when no new uid was recorded

    /** Move to [target]: folder changes and the uid is cleared; into INBOX the tab is kept (default FOCUSED), elsewhere cleared. */
    private fun moveToTarget(target: Folder, m: MessageSummary) = m.copy(
        folderId = target.id,
        uid = null,
        tab = if (target.role == FolderRole.INBOX) (m.tab ?: InboxTab.FOCUSED) else null)

    /** Renders [value] as an IMAP quoted string; line breaks cannot appear inside one and are dropped. */
    private fun imapQuoted(value: String): String =
        "\"" + value.filterNot { it == '\r' || it == '\n' }
            .replace("\\", "\\\\")
            .replace("\"", "\\\"") + "\""
}
