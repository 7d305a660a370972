package com.zaldera.mail.core.ops

import com.zaldera.mail.core.api.InboxClassifier
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MessageRecord
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.sync.PendingGuard
import java.time.Clock
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first

class ImapOperationQueue(
  private val store: MailStore,
  private val writer: MailStoreWriter,
  private val classifier: InboxClassifier?,
  private val clock: Clock,
) : OperationQueue, PendingGuard {

  private val workers = ConcurrentHashMap<String, Pair<Job, Channel<Unit>>>()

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
    writer.updateMessages(snaps.keys.map { MessageId(it) }) { m -> revertSummary(snaps, executed, moved, m) }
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
      undo = true,
    )
  }

  private fun wake(accountId: String) {
    // compute runs atomically for the account, so concurrent wakes share a single worker.
    val (job, signal) = workers.compute(accountId) { s, cur -> updateWorker(accountId, s, cur) }!!
    // trySend never suspends, and a failed send is ignored.
    if (job.isActive) signal.trySend(Unit)
  }
}
