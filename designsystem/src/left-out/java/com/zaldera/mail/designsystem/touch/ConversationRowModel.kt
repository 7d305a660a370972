package com.zaldera.mail.designsystem.touch

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** UI model for a row in the conversation list. */
@Immutable
data class ConversationRowModel(
    val key: String,
    val sender: String,
    val subject: String,
    val preview: String,
    val time: String,
    val unread: Boolean = false,
    val count: Int = 1,
    val hasAttachment: Boolean = false,
    val flagged: Boolean = false,
    val accountColor: Color? = null,
    val avatarName: String = sender,
)
