/*
 * Immutable email entry with an optional display name, which may be null.
 */
package com.zaldera.mail.store.db

data class Suggest(
    val email: String,
    val name: String?,
)
