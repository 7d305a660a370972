/*
 * Animates the lazy list so that it scrolls to the item just after index i.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.foundation.lazy.LazyListState

private class ScrollNextItem(listState: LazyListState, i: Int) {
    val listState = listState
    val i = i
    suspend operator fun invoke() {
        listState.animateScrollToItem(i + 1)
}
}
