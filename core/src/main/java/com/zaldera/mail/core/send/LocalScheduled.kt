package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.ScheduledItem
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.model.MessageId
import java.time.Instant
import java.time.ZoneId

/**
 * A message scheduled for delivery at a chosen time, kept locally.
 */
data class LocalScheduled(
    val draftId: DraftId,
    val draft: Draft,
    val sendAt: Instant,
    val zone: ZoneId,
    val state: ScheduledItem.State,
    val localMessageId: MessageId,
    val error: String?,
    val onServer: Boolean,
)
