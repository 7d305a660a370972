package com.zaldera.mail.store.db

// accounts
data class Account(
    val id: String,
    val email: String,
    val display_name: String,
    val own_addresses: String,
)
