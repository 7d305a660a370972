package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.model.IdentityId
import com.zaldera.mail.core.model.MessageId
import java.time.Instant

/** Everything needed to open and save a draft. */
data class Draft(
    val id: DraftId? = null,
    val accountId: AccountId,
    val identityId: IdentityId,
    val mode: ComposeMode = ComposeMode.NEW,
    val to: List<Address> = emptyList(),
    val cc: List<Address> = emptyList(),
    val bcc: List<Address> = emptyList(),
    val subject: String = "",
    val bodyHtml: String = "",
    val quotedHtml: String? = null,
    val plainTextOnly: Boolean = false,
    val attachments: List<DraftAttachment> = emptyList(),
    val inReplyTo: String? = null,
    val references: List<String> = emptyList(),
    val sourceMessageId: MessageId? = null,
    val savedAt: Instant? = null,
)
