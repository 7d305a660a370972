package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.OperationId
import kotlinx.coroutines.flow.StateFlow

/**
 * Runs mail operations against the server.
 */
interface OperationQueue {
  /** Records and runs [op]. Returns the id of the recorded operation. */
  suspend fun enqueue(op: MailOperation): OperationId

  /**
   * Undo the operation with [id]. Returns false if it is no longer undoable.
   */
  suspend fun undo(id: OperationId): Boolean

  /** The last reversible operation, for the undo affordance. */
  val lastUndoable: StateFlow<UndoableOperation?>

  /** Operations not yet finished. */
  val pending: StateFlow<List<PendingOperation>>
}
