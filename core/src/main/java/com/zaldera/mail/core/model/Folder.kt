package com.zaldera.mail.core.model

/**
 * A mail folder or label belonging to one account, optionally nested under a parent folder.
 */
data class Folder(
    val id: FolderId,
    val accountId: AccountId,
    val serverId: String,
    val name: String,
    val role: FolderRole,
    val parentId: FolderId? = null,
    val unreadCount: Int = 0,
    val totalCount: Int = 0,
    val isFavorite: Boolean = false,
    val isSubscribed: Boolean = true,
    val order: Int = 0,
    val isLabel: Boolean = false,
)
