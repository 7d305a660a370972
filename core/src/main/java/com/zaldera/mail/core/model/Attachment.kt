package com.zaldera.mail.core.model

/** A MIME part of a message. */
data class Attachment(
    val id: AttachmentId,
    val messageId: MessageId,
    /** Provider part identifier used to fetch bytes. */
    val partId: String,
    val fileName: String,
    val mimeType: String,
    val size: Long,
    val contentId: String? = null,
    val isInline: Boolean = false,
    /** Whether the bytes have been fetched. */
    val downloaded: Boolean = false,
)
