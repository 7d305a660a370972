/*
 * Keeps app settings in memory: values is a read-only view of one MutableStateFlow, and update
 * applies each transform atomically through StateFlow.update, so collectors see every result.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FakeSettings(initial: AppSettings = AppSettings()) : Settings {
    private val state = MutableStateFlow(initial)
    override val values: StateFlow<AppSettings> = state.asStateFlow()
    override suspend fun update(transform: (AppSettings) -> AppSettings) = state.update(transform)
}
