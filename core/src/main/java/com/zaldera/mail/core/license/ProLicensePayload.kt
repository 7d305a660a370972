package com.zaldera.mail.core.license

import kotlinx.serialization.Serializable

/**
 * The signed payload of a Pro-license token. [exp] is `YYYY-MM-DD` (inclusive, UTC); absent means
 * no expiry. [kid] picks the verification key; absent means [ProLicenses.DEFAULT_KID].
 */
@Serializable
data class ProLicensePayload(
    val v: Int = 1,
    val product: String = "pro",
    val id: String,
    val kid: String? = null,
    val exp: String? = null,
    val name: String? = null,
    val email: String? = null,
)
