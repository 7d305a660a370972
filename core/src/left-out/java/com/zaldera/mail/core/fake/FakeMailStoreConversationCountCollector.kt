/*
 * Turns each emitted store state into the number of messages that match one query, and forwards
 * that number downstream. Every state change therefore produces a fresh count.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.model.ConversationQuery
import kotlinx.coroutines.flow.FlowCollector

class FakeMailStoreConversationCountCollector<T>(
    private val thisUnsafeFlow: FlowCollector<Int>,
    private val queryInlined: ConversationQuery,
    private val store: FakeMailStore,
) : FlowCollector<FakeMailStore.State> {
    override suspend fun emit(value: FakeMailStore.State) =
        thisUnsafeFlow.emit(
            value
                .let {
                    // Example: three matching messages that share two conversation ids emit 2 when
                    // the query is threaded and 3 otherwise.
                    val matching = it.messages.values.filter { m -> store.matches(it, m, queryInlined) }
                    // Threaded queries count distinct conversations instead of messages
                    return@let if (queryInlined.threaded) matching.map { m -> m.conversationId }.toSet().size else matching.size
                },
        )
}
