package com.zaldera.mail.store.db

/**
 * A stored mail message: list-row metadata, flags, threading fields and tray metadata.
 */
data class Message(
    val row_id: Long,
    val id: String,
    val account_id: String,
    val folder_id: String,
    val role: String,
    val conversation_id: String,
    val uid: Long?,
    val header_message_id: String?,
    val from_email: String,
    val from_name: String?,
    val to_list: String,
    val cc_list: String,
    val subject: String,
    val preview: String,
    val date: Long,
    val seen: Long, // flags are stored as Long values rather than Boolean
    val flagged: Long,
    val answered: Long,
    val draft: Long,
    val forwarded: Long,
    val deleted: Long,
    val keywords: String,
    val has_attachments: Long,
    val size: Long,
    val pinned: Long,
    val tab: String?,
    val th_message_id: String?,
    val th_in_reply_to: String?,
    val th_references: String,
    val th_subject: String,
    val th_date: Long,
    val th_participants: String,
    val th_folder_role: String,
    val gm_thrid: Long?, // Gmail X-GM-THRID
    val gm_msgid: Long?, // Gmail X-GM-MSGID
    val th_automated: Long,
    val tray: String?,
    val tray_kind: String?,
    val tray_why: String?,
    val tray_amount: String?,
    val screen: Long,
)
