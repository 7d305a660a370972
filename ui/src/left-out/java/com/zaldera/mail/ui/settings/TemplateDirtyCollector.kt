package com.zaldera.mail.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Counts every emitted template change in [dirty]. */
private class TemplateDirtyCollector(
    private val dirty: MutableState<Int>,
) : FlowCollector<String> {
    /**
     * The template text is ignored, so repeated identical values still increment.
     */
    override suspend fun emit(value: String) {
        dirty.value = dirty.value + 1
    }
}
