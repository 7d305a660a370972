package com.zaldera.mail.ui.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

import com.zaldera.mail.core.model.Conversation

import kotlinx.coroutines.flow.FlowCollector

// Raises the list's row limit by 500 when, outside a search, all rows up to the
// limit are loaded and the last visible item is within 40 of the end.
private class LimitCollector(
    private val state: MainState,
    private val rows: List<Conversation>,
    private val listState: LazyListState,
    private val limitDelegate: MutableIntState,
) : FlowCollector<Int> {
    override suspend fun emit(last: Int) {
        // Rows short of the limit aren't capped by it, so no raise. With 300 items, fires once
        // last exceeds 260.
        if (state.search == null &&
            rows.size >= limitDelegate.intValue &&
            last > listState.layoutInfo.totalItemsCount - 40
        ) {
            // For example, 500 becomes 1000.
            limitDelegate.intValue = limitDelegate.intValue + 500
        }
    }
}
