package com.zaldera.mail.core.ops

import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.OperationJournal
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.sync.Backoff
import com.zaldera.mail.core.sync.ImapGateway
import com.zaldera.mail.core.sync.MailErrors
import com.zaldera.mail.core.sync.PendingGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.time.Clock
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/** Implements [OperationQueue] and [PendingGuard]. Queued operations of an account are run by its worker. */
class ImapOperationQueue(
    private val gateway: ImapGateway,
    private val journal: OperationJournal,
    private val clock: Clock,
    private val backoffInitial: Duration,
    private val backoffMax: Duration,
    private val scope: CoroutineScope,
) : OperationQueue, PendingGuard {

    private val lock = Mutex()
    @Volatile
    private var state: Journal = Journal()

    private val running = ConcurrentHashMap.newKeySet<String>()         // operation ids currently executing (for cancel)
    private val errors = ConcurrentHashMap<String, MailError>()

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
                        val updated = cur.copy(steps = steps, nextStep = cur.nextStep + 1, attempts = 0, error = null)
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
                            if (it.id == op.id) it.copy(attempts = it.attempts + 1, error = err.toString()) else it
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
}
