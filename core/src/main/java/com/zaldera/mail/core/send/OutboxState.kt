package com.zaldera.mail.core.send

import java.time.ZoneId
import kotlinx.serialization.Serializable

/** Serializable state of one outbox entry. */
@Serializable
data class OutboxState(
    val state: String,
    val sendAtMs: Long?,
    val attempts: Int,
    val error: String?,
    val zone: String? = null,
    val scheduled: Boolean = false,
    val messageId: String? = null,
    val by: String? = null,
    val late: Boolean = false,
    val confirmed: Boolean = false,
) {
    /** The stored zone, falling back to the system default zone when it is missing or invalid. */
    fun zoneId(): ZoneId = runCatching { ZoneId.of(zone) }.getOrDefault(ZoneId.systemDefault())
}
