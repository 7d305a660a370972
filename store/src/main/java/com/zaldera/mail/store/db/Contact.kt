package com.zaldera.mail.store.db

// contacts
data class Contact(
    val email: String,
    val name: String?,
    val name_norm: String,
    val received_count: Long,
    val sent_count: Long,
    val last_seen: Long,
)
