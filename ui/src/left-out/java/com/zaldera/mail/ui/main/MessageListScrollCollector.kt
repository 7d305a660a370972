package com.zaldera.mail.ui.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

import com.zaldera.mail.core.model.Conversation

import kotlinx.coroutines.flow.FlowCollector

/** Grow the visible row window only while the list is scrolled near the tail. */
private fun MessageListScrollCollector(
    state: MainState,
    rows: List<Conversation>,
    listState: LazyListState,
    limit: MutableIntState,
) = FlowCollector<Int> { last ->
    val lastVisible = last
    // Grows only outside search, once rows fill the limit and the last visible index is within 40
    // items of the end.
    if (state.search == null && rows.size >= limit.intValue && lastVisible > listState.layoutInfo.totalItemsCount - 40) {
        // Each trigger adds 500, e.g. 500 becomes 1000.
        limit.intValue += 500
    }
}
