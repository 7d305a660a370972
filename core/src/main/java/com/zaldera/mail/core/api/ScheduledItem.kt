package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.model.MessageId
import java.time.Instant
import java.time.ZoneId

/**
 * A scheduled send, either handled locally by this device (`local = true`) or held server-side,
 * together with its current [State].
 */
data class ScheduledItem(
    val id: String,
    val accountId: AccountId,
    /** The backing local draft, if any. */
    val draftId: DraftId?,
    val subject: String,
    val to: List<Address>,
    val preview: String,
    val sendAt: Instant,
    val zone: ZoneId,
    /** True when this device owns the send. */
    val local: Boolean,
    val deviceName: String?,
    val state: State,
    /** Whether the scheduled send carries attachments. */
    val hasAttachments: Boolean = false,
    /** The server-side message id, if any. */
    val messageId: MessageId? = null,
    /** The conversation this schedules a reply to; null for a new-conversation send. */
    val conversationId: ConversationId? = null,
    /** The subject of the conversation this schedules a reply to; null for a new-conversation send. */
    val inReplyToSubject: String? = null,
    /** The error text from the most recent failed attempt, or null. */
    val lastError: String? = null,
) {
    /**
     * Declaration order fixes each entry's ordinal and the natural order used by compareTo and
     * sorting, so reordering or inserting entries changes both, and renaming breaks name and
     * valueOf lookups. LATE_ASK differs from FAILED: the scheduled time passed and the user
     * decides, while lastError is documented only for a failed attempt.
     */
    enum class State {
        /** Scheduled and waiting to be sent. */
        WAITING,
        /** A send is in progress right now. */
        SENDING,
        /** The scheduled time has passed and the user is asked what to do. */
        LATE_ASK,
        /** The send failed. */
        FAILED,
        /** Sent successfully. */
        SENT,
        /** The user cancelled it before it went out. */
        CANCELLED,
    }
}
