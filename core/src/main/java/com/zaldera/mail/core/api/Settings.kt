package com.zaldera.mail.core.api

import kotlinx.coroutines.flow.StateFlow
import kotlin.ranges.coerceIn

/** Settings store. */
interface Settings {
    /** The current settings. */
    val values: StateFlow<AppSettings>

    /**
     * [transform] receives the current [AppSettings] and returns their replacement.
     */
    suspend fun update(transform: (AppSettings) -> AppSettings)
}

/** Selectable Undo-send hold times, in seconds. */
val UNDO_SEND_CHOICES = listOf(0, 5, 10, 20, 30)

/** Default undo window. */
const val DEFAULT_UNDO_SEND_SECONDS = 10

/** The effective hold in seconds, clamped to the largest choice. */
fun AppSettings.undoSendDelaySeconds(): Int =
    undoSendSeconds.coerceIn(0, UNDO_SEND_CHOICES.last())
