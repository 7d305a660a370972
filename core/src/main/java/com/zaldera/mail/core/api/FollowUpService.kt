package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageId
import java.time.Instant
import kotlinx.coroutines.flow.StateFlow

/**
 * Tracks follow-ups on the user's sent messages.
 */
interface FollowUpService {
    /**
     * A StateFlow always holds a current value, so a new collector gets the latest list at once.
     * An empty list means nothing is tracked.
     */
    val items: StateFlow<List<FollowUpItem>> // tracked follow-ups

    /**
     * Set a follow-up for a sent message identified by subject and recipients.
     */
    suspend fun request(accountId: AccountId, subject: String, to: List<String>, plan: FollowUpPlan)

    /** Set or re-stamp the follow-up for a sent message with a new plan. */
    suspend fun set(sent: MessageId, plan: FollowUpPlan)

    /**
     * Cancel the follow-up for a sent message.
     */
    suspend fun cancel(sent: MessageId)

    /** Due instant for [plan] starting at [from]. */
    fun dueFor(from: Instant, plan: FollowUpPlan): Instant

    /** Re-checks tracked items. */
    suspend fun refresh()
}
