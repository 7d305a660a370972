/*
 * Narrows each emitted draft map to the entry keyed by the given id. It forwards that entry's
 * Draft form to the wrapped collector, or null when the key is absent.
 */
package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.model.DraftId
import kotlinx.coroutines.flow.FlowCollector

internal class DraftByIdCollector(
    private val collector: FlowCollector<Draft?>,
    private val id: String,
) : FlowCollector<Map<DraftId, StoredDraft>> {
    override suspend fun emit(value: Map<DraftId, StoredDraft>) {
        collector.emit(value[DraftId(id)]?.toDraft())
    }
}
