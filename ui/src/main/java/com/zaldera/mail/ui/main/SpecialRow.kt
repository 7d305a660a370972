package com.zaldera.mail.ui.main

import androidx.compose.runtime.Immutable
import com.zaldera.mail.core.api.ScheduledItem
import com.zaldera.mail.core.api.SnoozedItem
import com.zaldera.mail.core.model.Conversation
import java.time.Instant

/**
 * A row of the Scheduled or Snoozed list: the conversation card, the time it is listed under
 * (send time or wake time), and the item it was built from.
 */
@Immutable
data class SpecialRow(
    val conversation: Conversation,
    val at: Instant,
    val scheduled: ScheduledItem? = null,
    val snoozed: SnoozedItem? = null,
)
