/*
 * Immutable row value with a required pattern and decided_at, plus nullable screen,
 * screen_account, tray and decided_by.
 */
package com.zaldera.mail.store.db

data class Book(
    val pattern: String,
    val screen: String?,
    val screen_account: String?,
    val tray: String?,
    val decided_at: Long,
    val decided_by: String?,
)
