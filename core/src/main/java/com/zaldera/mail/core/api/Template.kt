package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import java.time.Instant

/** An email template. */
data class Template(
    val id: String,
    val name: String,
    val subject: String? = null,
    val bodyHtml: String,
    val accountId: AccountId? = null,
    val attachments: List<String> = emptyList(),
    val uses: Int = 0,
    val lastUsed: Instant? = null,
    val updated: Instant? = null,
    val fromThunderbird: Boolean = false,   // imported from Thunderbird
)
