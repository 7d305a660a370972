/*
 * For every store state, forwards the body stored under the given message id, or null when the
 * bodies map has no entry.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import kotlinx.coroutines.flow.FlowCollector

internal class MessageBodyCollector(
    private val downstream: FlowCollector<MessageBody?>,
    private val id: String,
) : FlowCollector<FakeMailStore.State> {
    override suspend fun emit(value: FakeMailStore.State) = downstream.emit(value.bodies[MessageId(id)])
}
