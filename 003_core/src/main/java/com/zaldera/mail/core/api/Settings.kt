package com.zaldera.mail.core.api

import kotlinx.coroutines.flow.StateFlow

/** Settings store. */
interface Settings {
    /** The current settings. */
    val values: StateFlow<AppSettings>

    /**
     * [transform] receives the current [AppSettings] as receiver and returns their replacement.
     */
    suspend fun update(transform: AppSettings.() -> AppSettings)
}
