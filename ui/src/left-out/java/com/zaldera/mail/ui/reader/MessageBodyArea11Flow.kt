package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.AppSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the source settings flow to a `Flow<Boolean>` by passing each
 * value through [MessageBodyArea11Collector].
 */
class MessageBodyArea11Flow(
    private val source: Flow<AppSettings>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts a fresh collection of source; values pass through unbuffered,
        // in order.
        source.collect(MessageBodyArea11Collector(collector))
    }
}
