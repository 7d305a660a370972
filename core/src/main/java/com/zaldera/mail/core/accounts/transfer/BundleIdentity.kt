package com.zaldera.mail.core.accounts.transfer

import kotlinx.serialization.Serializable

/**
 * One sender identity for a server; decoding requires only name and email.
 */
@Serializable
data class BundleIdentity(
    /** Sender display name for this server. */
    val name: String,
    /** Sender email address for this server. */
    val email: String,
    val replyTo: String? = null,
    val signatureHtml: String? = null,
    /** Whether this is the default identity. */
    val default: Boolean = false,
)
