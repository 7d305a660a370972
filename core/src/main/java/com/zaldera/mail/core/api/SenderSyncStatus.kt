package com.zaldera.mail.core.api

/**
 * Rule-book sync state:
 *  - [lastSync] = null → never synced.
 *  - [error] set → last sync failed.
 */
data class SenderSyncStatus(
    val lastSync: Long? = null,
    /** Display name of the account the book is homed to; null = none. */
    val homeAccount: String? = null,
    val error: String? = null,
)
