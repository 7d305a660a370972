package com.zaldera.mail.ui.main

import androidx.compose.ui.unit.IntOffset
import com.zaldera.mail.core.model.Conversation

/**
 * A request to open the snooze popover for a conversation.
 */
data class SnoozeRequest(val conversation: Conversation, val position: IntOffset)
