/*
 * Holds one serializable record pairing a conversation and account with millisecond timestamps.
 */
package com.zaldera.mail.core.pro

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from input when decoding.
 */
@Serializable
data class ReturnedEntry(
    val conversation: String,
    val account: String,
    val untilMs: Long,
    val returnedAtMs: Long,
    val snoozedAtMs: Long? = null,
    val reason: String = "ON_TIME",
)
