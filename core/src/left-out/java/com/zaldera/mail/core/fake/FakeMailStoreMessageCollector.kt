/*
 * Looks up one message by id in each emitted state and forwards it. It forwards null when that
 * state holds no message with the id.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import kotlinx.coroutines.flow.FlowCollector

class FakeMailStoreMessageCollector<T>(
    private val thisUnsafeFlow: FlowCollector<MessageSummary?>,
    private val idInlined: String,
) : FlowCollector<FakeMailStore.State> {
    override suspend fun emit(value: FakeMailStore.State) =
        thisUnsafeFlow.emit(value.messages[MessageId(idInlined)])
}
