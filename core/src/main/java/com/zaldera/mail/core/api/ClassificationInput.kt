package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.Address
import java.time.Instant

/**
 * Everything the classifier needs about one message.
 */
data class ClassificationInput(
    val from: Address,
    val to: List<Address>,
    val subject: String,
    val headers: Map<String, String>,   // raw list headers; keys as they arrived (any case)
    val knownCorrespondent: Boolean,    // user has sent mail to `from` before
    val repliesToOwnMessage: Boolean = false, // true when the message replies to one of the user's own sent messages
    val accountEmail: String? = null,   // the account being triaged
    // Optional excerpt signals.
    val date: Instant? = null,
    val bodyHtml: String? = null,
    val bodyText: String? = null,
)
