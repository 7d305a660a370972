package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.OperationId
import java.time.Instant

/**
 * A queued operation in its stored form.
 */
data class StoredOperation(
    /** The operation's id. */
    val id: OperationId,
    /** The account this operation targets. */
    val accountId: AccountId,
    /** The operation type. */
    val type: String,
    /** The operation-specific payload. */
    val payload: String,
    /** The operation's state. */
    val state: String,
    /** How many times the operation was attempted (0 for a fresh entry). */
    val attempts: Int = 0,
    /** The message from the most recent failed attempt, or `null` if none. */
    val lastError: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
)
