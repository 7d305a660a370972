package com.zaldera.mail.store.db

// attachments
data class Attachment(
    val id: String,
    val message_id: String,
    val ord: Long,
    val part_id: String,
    val file_name: String,
    val mime_type: String,
    val size: Long,
    val content_id: String?,
    val is_inline: Long,
    val downloaded: Long,
    val blob: String?,
)
