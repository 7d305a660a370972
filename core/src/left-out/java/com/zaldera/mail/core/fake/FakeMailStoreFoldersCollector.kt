/*
 * Maps each store state to the folders of one account, sorted by the folder comparator, each
 * carrying counts from the store.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Folder
import kotlinx.coroutines.flow.FlowCollector

class FakeMailStoreFoldersCollector<T>(
    private val thisUnsafeFlow: FlowCollector<List<Folder>>,
    private val accountIdInlined: String,
    private val store: FakeMailStore,
) : FlowCollector<FakeMailStore.State> {
    override suspend fun emit(value: FakeMailStore.State) =
        thisUnsafeFlow.emit(
            value.folders.values
                .filter { it.accountId == AccountId(accountIdInlined) }
                .sortedWith(FakeMailStoreFolderComparator())
                .map { store.withCounts(value, it) },
        )
}
