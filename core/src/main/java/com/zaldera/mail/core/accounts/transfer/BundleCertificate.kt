package com.zaldera.mail.core.accounts.transfer

import kotlinx.serialization.Serializable

/**
 * A TOFU-pinned certificate entry: the leaf-certificate SHA-256 for a host and port.
 */
@Serializable
data class BundleCertificate(
    val host: String,
    val port: Int,
    val sha256: String,
)
