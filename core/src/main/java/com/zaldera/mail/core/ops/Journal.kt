package com.zaldera.mail.core.ops

import kotlinx.serialization.Serializable

/**
 * Queued ops, the known location of each message by id, and the op history.
 * Every field is optional when decoding and defaults to empty.
 */
@Serializable
data class Journal(
    val ops: List<QueuedOp> = emptyList(),
    val resolved: Map<String, Loc> = emptyMap(),
    val history: List<QueuedOp> = emptyList(),
)
