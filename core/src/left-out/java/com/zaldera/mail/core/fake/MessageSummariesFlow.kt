/*
 * Flow of the message summaries for one id; every collect runs the upstream state flow through a
 * fresh MessageSummariesCollector, so each collector gets its own wrapper.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.model.MessageSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MessageSummariesFlow(
    private val upstream: Flow<FakeMailStore.State>,
    private val store: FakeMailStore,
    private val id: String,
) : Flow<List<MessageSummary>> {
    override suspend fun collect(collector: FlowCollector<List<MessageSummary>>) = upstream.collect(MessageSummariesCollector(collector, store, id))
}
