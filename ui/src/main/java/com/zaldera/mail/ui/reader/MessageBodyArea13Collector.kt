/*
 * Relays each AppSettings value downstream as just its stripTrackers Boolean.
 */
package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.AppSettings

import kotlinx.coroutines.flow.FlowCollector

class MessageBodyArea13Collector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // Suspends until downstream accepts; repeated values are not deduplicated.
        downstream.emit(value.stripTrackers)
    }
}
