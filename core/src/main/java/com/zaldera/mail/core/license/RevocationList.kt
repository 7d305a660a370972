package com.zaldera.mail.core.license

/** A verified signed revocation list: when it was issued, the revoked ids and the signing key id. */
data class RevocationList(
    val issued: String,
    val ids: Set<String>,
    val kid: String,
)
