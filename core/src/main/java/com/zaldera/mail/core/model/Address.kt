package com.zaldera.mail.core.model

/** An email address with optional display name. */
data class Address(
    val email: String,
    val name: String? = null,
) {
    /** Best human-readable form: name if present, otherwise the bare address. */
    val display: String get() = name?.takeIf { it.isNotBlank() } ?: email
    /**
     * A null or blank name yields just the address; otherwise "name <email>", the usual header
     * form.
     */
    override fun toString(): String =
        if (name.isNullOrBlank()) email else "$name <$email>"
}
