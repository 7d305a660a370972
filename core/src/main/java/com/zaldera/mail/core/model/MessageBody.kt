/*
 * Holds a message's body, HTML or plain text (either may be null), plus reply, threading and
 * attachment details; only messageId, html and plain lack defaults.
 */
package com.zaldera.mail.core.model

data class MessageBody(
    val messageId: MessageId,
    val html: String?,
    val plain: String?,
    val replyTo: List<Address> = emptyList(),
    val bcc: List<Address> = emptyList(),
    val inReplyTo: String? = null,
    val references: List<String> = emptyList(),
    val listUnsubscribe: String? = null,
    val attachments: List<Attachment> = emptyList(),
)
