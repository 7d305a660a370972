/*
 * Describes one folder record: account, server id, name, role, optional parent and an ordering
 * number.
 */
package com.zaldera.mail.store.db

/**
 * parent_id is the only field here that may be null.
 */
data class Folder(
    val id: String,
    val account_id: String,
    val server_id: String,
    val name: String,
    val role: String,
    val parent_id: String?,
    val is_favorite: Long,
    val is_subscribed: Long,
    val ord: Long,
    val is_label: Long,
)
