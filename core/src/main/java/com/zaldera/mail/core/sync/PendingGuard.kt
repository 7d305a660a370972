package com.zaldera.mail.core.sync

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.MessageId

/** Reports the messages, UIDs and folders that sync should treat as pending. */
interface PendingGuard {
  fun isPending(id: MessageId): Boolean

  /** The UIDs in [folderId] that are pending. */
  fun pendingUids(folderId: FolderId): Set<Long>

  /** The pending [Folder]s of [accountId]. */
  fun pendingFolders(accountId: AccountId): List<Folder>

  companion object {
    // Reports nothing as pending. Sync using it treats every message, UID and folder as not
    // pending.
    val NONE: PendingGuard =
        object : PendingGuard {
          override fun isPending(id: MessageId) = false

          override fun pendingUids(folderId: FolderId) = emptySet<Long>()

          override fun pendingFolders(accountId: AccountId) = emptyList<Folder>()
        }
  }
}
