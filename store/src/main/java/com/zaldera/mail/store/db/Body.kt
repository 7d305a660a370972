package com.zaldera.mail.store.db

// body of a message
data class Body(
    val message_id: String,
    val html: String?,
    val html_blob: String?,
    val plain: String?,
    val plain_blob: String?,
    val reply_to: String,
    val bcc: String,
    val in_reply_to: String?,
    val refs: String,
    val list_unsubscribe: String?,
)
