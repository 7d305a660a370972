/*
 * Turns each store state into the message summary list that store.threadMessages builds for the
 * given id, emitting one list per state.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.model.MessageSummary
import kotlinx.coroutines.flow.FlowCollector

internal class MessageSummariesCollector(
    private val downstream: FlowCollector<List<MessageSummary>>,
    private val store: FakeMailStore,
    private val id: String,
) : FlowCollector<FakeMailStore.State> {
    override suspend fun emit(value: FakeMailStore.State) = downstream.emit(store.threadMessages(value, id))
}
