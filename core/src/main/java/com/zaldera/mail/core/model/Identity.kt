package com.zaldera.mail.core.model

/** A From-address for an account. */
data class Identity(
    val id: IdentityId,
    val accountId: AccountId,
    val name: String,
    val email: String,
    val replyTo: String? = null,
    val signatureHtml: String? = null,
    val isDefault: Boolean = false,
)
