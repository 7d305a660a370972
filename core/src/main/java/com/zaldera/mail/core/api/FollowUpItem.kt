package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.MessageSummary
import java.time.Instant

/** A tracked follow-up: one of the user's sent messages awaiting a reply until [due]. */
data class FollowUpItem(
    val sent: MessageSummary,     // the sent message being tracked (anchors the conversationId)
    val due: Instant,
    val onlyToHash: String?,      // hashed form of plan.onlyTo
    // The auto-reply detected for this sent message, if any.
    val autoReply: MessageSummary? = null,
) {
    // Delegates to sent.conversationId.
    val conversationId get() = sent.conversationId
    /**
     * The bound is inclusive. With due = T, a check at exactly T is due, and any instant before T
     * is not.
     */
    fun isDue(now: Instant) = !now.isBefore(due) // at-or-after the due instant → due
}
