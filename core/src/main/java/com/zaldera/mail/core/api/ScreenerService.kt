package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.Tray
import kotlinx.coroutines.flow.StateFlow

/**
 * Orchestrates the Screener: the WAITING pool, the PASSED log of decisions,
 * and the screen actions.
 */
interface ScreenerService {
    /**
     * As StateFlows, both always hold a current list, so a new collector sees the pool and the log
     * at once without waiting for a change.
     */
    val waiting: StateFlow<List<ScreenerSender>>
    val passed: StateFlow<List<ScreenerSender>>

    /** Approves [sender] within [scope], optionally into [tray]. */
    suspend fun approve(sender: ScreenerSender, scope: ScreenerScope = ScreenerScope(), tray: Tray? = null)

    /** Rejects [sender] within [scope]. */
    suspend fun reject(sender: ScreenerSender, scope: ScreenerScope = ScreenerScope())

    /** Reverts the decision taken for [sender]. */
    suspend fun undo(sender: ScreenerSender)

    /** Changes the decision stored for [pattern]. */
    suspend fun change(pattern: String, approved: Boolean)

    /**
     * Unlike activate, takes no seed flags and returns a ScreenerSeed instead of a count.
     */
    suspend fun seedPreview(): ScreenerSeed

    /** Turns screening on, optionally seeding; returns a count. */
    suspend fun activate(seedWritten: Boolean, seedRecentInbox: Boolean): Int

    /** Processes rejected senders; returns a count. */
    suspend fun processRejected(): Int
}
