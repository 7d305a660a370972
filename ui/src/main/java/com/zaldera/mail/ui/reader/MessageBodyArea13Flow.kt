package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.AppSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow-level projection that maps an
 * `Flow<AppSettings>` source to `Flow<Boolean>` carrying just the
 * `stripTrackers` bit.
 */
class MessageBodyArea13Flow(
    private val source: Flow<AppSettings>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collector starts its own source collection: one Boolean per settings value,
        // repeats not filtered.
        source.collect(MessageBodyArea13Collector(collector))
    }
}
