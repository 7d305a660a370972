package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.FolderRole

/**
 * Folder roles that newsletter handling applies to: the inbox, the archive,
 * and regular (user-created) folders.
 */
val NEWSLETTER_ROLES: Set<FolderRole> = setOf(
  FolderRole.INBOX,
  FolderRole.ARCHIVE,
  FolderRole.REGULAR,
)
