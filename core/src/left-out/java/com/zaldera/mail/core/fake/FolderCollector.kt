/*
 * Maps every store state to the folder with the given id, with counts from store.withCounts, and
 * hands the result to the downstream collector.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import kotlinx.coroutines.flow.FlowCollector

internal class FolderCollector(
    private val downstream: FlowCollector<Folder?>,
    private val id: String,
    private val store: FakeMailStore,
) : FlowCollector<FakeMailStore.State> {
    override suspend fun emit(value: FakeMailStore.State) {
        // Each state yields one downstream emission, so unrelated state changes re-emit the same
        // folder.
        val folder: Folder? = value.folders[FolderId(id)]
        // A missing folder is emitted as null
        val mapped: Folder? = folder?.let { store.withCounts(value, it) }
        downstream.emit(mapped)
    }
}
