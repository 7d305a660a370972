/*
 * Exposes one message body as a flow; collecting it collects the upstream state flow through a new
 * MessageBodyCollector for the id.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.model.MessageBody
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MessageBodyFlow(
    private val upstream: Flow<FakeMailStore.State>,
    private val id: String,
) : Flow<MessageBody?> {
    override suspend fun collect(collector: FlowCollector<MessageBody?>) = upstream.collect(MessageBodyCollector(collector, id))
}
