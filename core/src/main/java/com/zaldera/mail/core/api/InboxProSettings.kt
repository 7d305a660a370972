package com.zaldera.mail.core.api

import kotlinx.serialization.Serializable

/**
 * InboxPro settings — preferences for the screener, Trays, the Follow-up
 * Pile, and Screener reminders.
 */
@Serializable
public data class InboxProSettings(
    // --- Screener ---
    val screener: Boolean = false,
    val screenerSince: Long = 0L,
    val letInWritten: Boolean = true,
    val letInDomains: List<String> = emptyList(),
    val letInCodes: Boolean = true,
    /** "HH:mm" time of the screener reminder, or null */
    val screenerRemind: String? = "09:00",
    val screenedOutTo: ScreenedOutTarget = ScreenedOutTarget.FOLDER,

    // --- Trays ---
    val trays: Boolean = true,
    val notifyImportantOnly: Boolean = true,
    val traysAsFolders: Boolean = false,

    // --- Follow-up Pile ---
    val pileExitOnReply: Boolean = true,
    val pileFlag: Boolean = false,
    val followDays: Int = 3,
    val followTime: String = "09:00",
    val followSkipWeekends: Boolean = true,
)
