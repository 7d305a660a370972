package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.FolderId
import java.time.Instant

/** Per-folder IMAP sync bookmark. */
data class FolderSyncState(
    val folderId: FolderId,
    val uidValidity: Long,
    val uidNext: Long,
    val highestModSeq: Long?,
    val oldestSyncedUid: Long?,
    val lastSync: Instant,
)
