package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageId
import java.time.Instant

/** A cached message row surfaced for list aggregation. */
data class ListMessage(
    val messageId: MessageId,
    val accountId: AccountId,
    val folderId: FolderId,
    val role: FolderRole,
    val uid: Long?,
    val fromEmail: String,
    val fromName: String?,
    val date: Instant,
    val seen: Boolean,
    val listId: String?,
    val listUnsubscribe: String?,
    val oneClick: Boolean,
)
