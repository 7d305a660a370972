/*
 * Provides a flow of one message's summary. Each collection subscribes to the state flow and emits
 * the message, or null, for every state.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.model.MessageSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FakeMailStoreMessageFlow(
    private val flow: Flow<FakeMailStore.State>,
    private val idInlined: String,
) : Flow<MessageSummary?> {

    override suspend fun collect(collector: FlowCollector<MessageSummary?>) =
        flow.collect(
            FakeMailStoreMessageCollector<MessageSummary?>(collector, idInlined),
        )
}
