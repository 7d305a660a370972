package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.ConversationId
import kotlinx.coroutines.flow.StateFlow
import java.time.Instant

/**
 * Snooze: hide a conversation until a wake time. Wake-up is driven by [wakeDue].
 */
interface SnoozeService {
    /**
     * StateFlow always holds the current list, so readers get the latest snapshot without polling.
     */
    val snoozed: StateFlow<List<SnoozedItem>>
    val returned: StateFlow<List<ReturnedItem>>

    /**
     * [earlyOnReply] defaults to true, so callers opt out of waking early on a reply rather than
     * opting in.
     */
    suspend fun snooze(
        conversationId: ConversationId,
        until: Instant,
        earlyOnReply: Boolean = true,
    )

    suspend fun unsnooze(conversationId: ConversationId)

    /** Wake every snooze whose time has passed. Returns how many woke. */
    suspend fun wakeDue(): Int

    fun dismissReturned(conversationId: ConversationId)
}
