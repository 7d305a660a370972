/*
 * Cold flow of one folder: each collect subscribes to the upstream state flow and wraps the
 * caller's collector in a FolderCollector.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.model.Folder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FolderFlow(
    private val upstream: Flow<FakeMailStore.State>,
    private val id: String,
    private val store: FakeMailStore,
) : Flow<Folder?> {
    override suspend fun collect(collector: FlowCollector<Folder?>) = upstream.collect(FolderCollector(collector, id, store))
}
