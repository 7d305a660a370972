package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.ConversationId
import java.time.Instant

/** One snoozed conversation that has come back. [until] is when it was snoozed to,
 *  [returnedAt] when it came back, [snoozedAt] when the snooze itself happened, and
 *  [reason] why it returned. */
data class ReturnedItem(
    val conversationId: ConversationId,
    val accountId: AccountId,
    val until: Instant,
    val returnedAt: Instant,
    val snoozedAt: Instant?,
    val reason: Reason,
) {
    /**
     * Reason explains the return; snoozedAt may be null, so the snooze length can't always be
     * computed.
     */
    enum class Reason { ON_TIME, NEW_REPLY, LATE }
}
