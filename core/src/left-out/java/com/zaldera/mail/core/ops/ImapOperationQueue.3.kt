package com.zaldera.mail.core.ops

import com.zaldera.mail.core.api.OperationJournal
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.api.UndoableOperation
import com.zaldera.mail.core.model.OperationId
import com.zaldera.mail.core.sync.PendingGuard
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class ImapOperationQueue(
  private val journal: OperationJournal,
  private val exec: OperationExecutor,
  private val scope: CoroutineScope,
  private val maxTransient: Int = 5,
) : OperationQueue, PendingGuard {

  private val lock = Mutex()

  @Volatile
  private var state = Journal()

  // Ids of ops currently being executed — a straggler part is never dropped (its MUTATION may
  // already have applied server-side; dropping its local ops would orphan that effect).
  private val running: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
  private val undoFlow = MutableStateFlow<UndoableOperation?>(null)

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
}
