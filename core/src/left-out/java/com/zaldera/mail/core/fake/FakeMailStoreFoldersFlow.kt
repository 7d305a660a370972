/*
 * Exposes one account's folder list as a flow. Collecting it collects the underlying state flow,
 * and a folders collector turns each state into a sorted, counted list.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.model.Folder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FakeMailStoreFoldersFlow(
    private val flow: Flow<FakeMailStore.State>,
    private val accountId: String,
    private val store: FakeMailStore,
) : Flow<List<Folder>> {

    override suspend fun collect(collector: FlowCollector<List<Folder>>) =
        flow.collect(
            FakeMailStoreFoldersCollector<List<Folder>>(collector, accountId, store),
        )
}
