package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.model.DraftId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [Flow] of a single draft's [Draft] shape, by local id. Emits null when the draft
 * is missing from the source map. */
internal class DraftByIdFlow(
    private val source: Flow<Map<DraftId, StoredDraft>>,
    private val id: String,
) : Flow<Draft?> {
    /**
     * Each collect subscribes to source afresh and emits once per map, so a still-missing draft
     * emits null again.
     */
    override suspend fun collect(collector: FlowCollector<Draft?>) {
        source.collect(DraftByIdCollector(collector, id))
    }
}
