package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageId

/** Payload of a "new mail" notification. [messageId] is the message to open on tap. */
data class NewMailNotification(
    val accountId: AccountId,
    val accountName: String,
    val messageId: MessageId,
    val from: String,
    val subject: String,
    /** Additional messages summarized into this notification. */
    val moreCount: Int = 0,
)
