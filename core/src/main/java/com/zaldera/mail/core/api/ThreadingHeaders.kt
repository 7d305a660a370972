package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.FolderRole
import java.time.Instant

/**
 * What [ThreadIndex] needs of a message: the raw threading headers (Message-ID / In-Reply-To /
 * References), subject, date, participants, folder role, Gmail ids and whether the message is
 * automated.
 */
data class ThreadingHeaders(
    val headerMessageId: String?,
    val inReplyTo: String?,
    val references: List<String>,
    val subject: String,
    val date: Instant,
    val participants: List<Address>,
    val folderRole: FolderRole,
    val gmailThreadId: Long? = null,
    val gmailMessageId: Long? = null,
    val automated: Boolean = false,
)
