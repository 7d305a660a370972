/*
 * Keeps stored operations in a MutableStateFlow map keyed by operation id, so collectors see each
 * change. put replaces any entry with the same id, update changes only an entry that already
 * exists, and list reads the current snapshot.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.OperationJournal
import com.zaldera.mail.core.api.StoredOperation
import com.zaldera.mail.core.model.OperationId
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class FakeOperationJournal : OperationJournal {
    val ops = MutableStateFlow<Map<OperationId, StoredOperation>>(emptyMap())

    override suspend fun put(op: StoredOperation) {
        ops.update { it + (op.id to op) }
    }

    override suspend fun update(
        id: OperationId,
        state: String,
        attempts: Int,
        lastError: String?,
        at: Instant,
    ) {
        // An id missing from the map leaves the map unchanged, so update never creates an entry.
        // createdAt and the other fields come from the stored copy.
        ops.update { m -> m[id]?.let { m + (id to it.copy(state = state, attempts = attempts, lastError = lastError, updatedAt = at)) } ?: m }
    }

    override suspend fun remove(id: OperationId) {
        ops.update { it - id }
    }

    /**
     * A null state lists every operation. Results are ordered by createdAt, and ties are broken by
     * the id's value.
     */
    override suspend fun list(state: String?): List<StoredOperation> =
        ops.value.values.filter { state == null || it.state == state }.sortedWith(compareBy({ it.createdAt }, { it.id.value }))
}
