package com.zaldera.mail.designsystem.touch

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** A mail row's view-model. */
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
    /** Name used for the avatar (defaults to the sender). */
    val avatarName: String = sender,
    val chip: TouchRowChip? = null,
    val amount: String? = null,
)
