/*
 * Turns a stream of store states into a stream of Ints: each collect call collects the upstream
 * anew and hands the downstream collector, query and store to a ConversationCountCollector.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.model.ConversationQuery

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the number of conversations matching the query. */
class ConversationCountFlow(
    private val upstream: Flow<FakeMailStore.State>,
    private val query: ConversationQuery,
    private val store: FakeMailStore,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ConversationCountCollector(collector, query, store))
    }
}
