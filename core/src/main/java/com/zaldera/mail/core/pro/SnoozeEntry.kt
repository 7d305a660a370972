package com.zaldera.mail.core.pro

import kotlinx.serialization.Serializable

/**
 * Snooze record: which conversation (and owning account), when to resurface it,
 * and when it was snoozed.
 */
@Serializable
data class SnoozeEntry(
    val conversation: String,
    val account: String,
    val untilMs: Long,
    val snoozedAtMs: Long,
    val early: Boolean = true,
    val subject: String = "",
    val fromEmail: String? = null,
    val fromName: String? = null,
    val headerIds: List<String> = emptyList(),
    val folder: String? = null,
)
