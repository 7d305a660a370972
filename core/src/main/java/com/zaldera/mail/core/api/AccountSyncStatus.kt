/*
 * A closed set of account sync states that can be matched exhaustively with when; Idle and Syncing
 * hold nullable details, and Error holds a MailError and an Instant.
 */
package com.zaldera.mail.core.api

import java.time.Instant

sealed interface AccountSyncStatus {
    data class Idle(val lastSync: Instant?) : AccountSyncStatus

    data class Syncing(val folderName: String?, val progress: Float?) : AccountSyncStatus

    data object Offline : AccountSyncStatus

    data class Error(val error: MailError, val since: Instant) :
        AccountSyncStatus

    data object AuthRequired : AccountSyncStatus

    data object Disabled : AccountSyncStatus
}
