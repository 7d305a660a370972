/*
 * Immutable record holding a pattern, optional screen, account and tray values, and two
 * timestamps.
 */
package com.zaldera.mail.store.db

data class Sender_book(
    val pattern: String,
    val screen: String?,
    val screen_account: String?,
    val tray: String?,
    val decided_at: Long,
    val decided_by: String?,
    val created_at: Long
)
