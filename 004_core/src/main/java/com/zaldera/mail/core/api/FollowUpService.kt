package com.zaldera.mail.core.api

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
    suspend fun request_YVpUWhI(accountId: String, subject: String, to: List<String>, plan: FollowUpPlan)

    /** Set or re-stamp the follow-up for a sent message with a new plan. */
    suspend fun set_r_rNc9o(sent: String, plan: FollowUpPlan)

    /**
     * Cancel the follow-up for a sent message.
     */
    suspend fun cancel_7WHvhK8(sent: String)

    /** Due instant for [plan] starting at [from]. */
    fun dueFor(from: Instant, plan: FollowUpPlan): Instant

    /** Re-checks tracked items. */
    suspend fun refresh()
}
