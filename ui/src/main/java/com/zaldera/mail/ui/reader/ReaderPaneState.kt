package com.zaldera.mail.ui.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Per-pane UI state; all but [engineWarned] are snapshot-backed. */
class ReaderPaneState {
    var readAsText by mutableStateOf(false)
    var findOpen by mutableStateOf(false)
    var hoverUrl by mutableStateOf<String?>(null)
    /**
     * A plain field, so writing it never triggers recomposition.
     */
    var engineWarned = false
}
