/*
 * Defines a kotlinx-serializable record in which only issued and kid lack defaults.
 */
package com.zaldera.mail.core.license

import kotlinx.serialization.Serializable

/**
 * Decoding fails without issued or kid; missing v, product or ids get defaults.
 */
@Serializable
data class RevocationPayload(
    val v: Int = 1,
    val product: String = "pro",
    val issued: String,
    val ids: List<String> = emptyList(),
    val kid: String,
)
