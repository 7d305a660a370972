/*
 * Stores a mail template in a serializable form, with times as epoch milliseconds and the account
 * as a plain string, and converts it to the core Template model.
 */
package com.zaldera.mail.core.pro

import com.zaldera.mail.core.api.Template
import com.zaldera.mail.core.model.AccountId
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Fields that have defaults may be left out of the serialized input and take those defaults.
 */
@Serializable
data class StoredTemplate(
    val id: String,
    val name: String,
    val subject: String? = null,
    val bodyHtml: String,
    val accountId: String? = null,
    val attachments: List<String> = emptyList(),
    val uses: Int = 0,
    val lastUsedMs: Long? = null,
    val updatedMs: Long? = null,
    val uid: Long? = null,
    val folder: String? = null,
    val fromThunderbird: Boolean = false,
    // the message carries no X-1B-Template marker (put in the folder by another client)
    val orphan: Boolean = false,
) {
    /**
     * Null account or times stay null, and milliseconds become Instants (1500 becomes 1.5 seconds
     * after the epoch); uid, folder and orphan are not passed on.
     */
    fun toModel(): Template = Template(
        id = id,
        name = name,
        subject = subject,
        bodyHtml = bodyHtml,
        accountId = accountId?.let(::AccountId),
        attachments = attachments,
        uses = uses,
        lastUsed = lastUsedMs?.let { Instant.ofEpochMilli(it) },
        updated = updatedMs?.let { Instant.ofEpochMilli(it) },
        fromThunderbird = fromThunderbird,
    )
}
