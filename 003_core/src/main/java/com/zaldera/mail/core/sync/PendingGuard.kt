package com.zaldera.mail.core.sync

import com.zaldera.mail.core.model.Folder

/** Reports the messages, UIDs and folders that sync should treat as pending. */
interface PendingGuard {
  fun isPending(id: String): Boolean

  /** The UIDs in [folderId] that are pending. */
  fun pendingUids(folderId: String): Set<Long>

  /** The pending [Folder]s of [accountId]. */
  fun pendingFolders(accountId: String): List<Folder>

  companion object {
    // Reports nothing as pending. Sync using it treats every message, UID and folder as not
    // pending.
    val NONE: PendingGuard =
        object : PendingGuard {
          override fun isPending(id: String) = false

          override fun pendingUids(folderId: String) = emptySet<Long>()

          override fun pendingFolders(accountId: String) = emptyList<Folder>()
        }
  }
}
