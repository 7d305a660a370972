package com.zaldera.mail.ui.main

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.IntOffset
import com.zaldera.mail.core.model.Conversation

/**
 * A request to open the context menu for [conversation] at [position].
 */
@Immutable
data class ContextMenuRequest(val conversation: Conversation, val position: IntOffset)
