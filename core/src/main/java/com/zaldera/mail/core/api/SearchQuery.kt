package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.FolderId
import java.time.LocalDate

/** Search criteria; a null field sets no constraint. */
data class SearchQuery(
    val text: String,
    val from: String? = null,
    val to: String? = null,
    val accountId: AccountId? = null,
    val folderId: FolderId? = null,
    val hasAttachments: Boolean? = null,
    val flagged: Boolean? = null,
    val unread: Boolean? = null,
    val after: LocalDate? = null,
    val before: LocalDate? = null,
)
