package com.zaldera.mail.core.api

import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.StateFlow

interface ScheduleService {
    /**
     * Both flows are StateFlows: each always holds a current list, and a new collector receives it
     * immediately.
     */
    val items: StateFlow<List<ScheduledItem>>

    val notices: StateFlow<List<ScheduleNotice>>

    /**
     * Stages [draft] for delivery at [at] and returns the new item.
     */
    suspend fun schedule(draft: Draft, at: Instant, zone: ZoneId = ZoneId.systemDefault()): ScheduledItem

    suspend fun sendNow(id: String)

    suspend fun reschedule(id: String, at: Instant)

    /** Cancels the scheduled item and returns its draft. */
    suspend fun cancel(id: String): Draft?

    fun dismissNotice(id: String)

    suspend fun refresh()
}
