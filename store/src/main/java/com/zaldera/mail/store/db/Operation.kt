/*
 * Immutable row for an account operation: type, payload, state, attempts, nullable last error,
 * timestamps.
 */
package com.zaldera.mail.store.db

data class Operation(
    val id: String,
    val account_id: String,
    val type: String,
    val payload: String,
    val state: String,
    val attempts: Long,
    val last_error: String?,
    val created_at: Long,
    val updated_at: Long,
)
