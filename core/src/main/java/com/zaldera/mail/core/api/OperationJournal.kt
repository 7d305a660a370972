package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.OperationId
import java.time.Instant

/**
 * Persistence port for the [OperationQueue]. [state] values are carried as
 * opaque strings.
 */
interface OperationJournal {
  suspend fun put(op: StoredOperation)

  /**
   * State strings are opaque here, so the queue must read back exactly the values it writes.
   */
  suspend fun update(
    id: OperationId,
    state: String,
    attempts: Int,
    lastError: String?,
    at: Instant,
  )

  suspend fun remove(id: OperationId)

  suspend fun list(state: String? = null): List<StoredOperation>
}
