/*
 * Sends a compose draft only when its subject has visible text; an empty or whitespace-only
 * subject puts the draft and its time in shared state instead.
 */
package com.zaldera.mail.ui.reader

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.ui.compose.ComposeState
import com.zaldera.mail.ui.main.ReadingPaneHost
import java.time.Instant

internal suspend fun sendSelectedMessageChecked(
    st: ComposeState, at: Instant?,
    pendingNoSubject: MutableState<Pair<ComposeState, Instant?>?>,
    services: MailServices, host: ReadingPaneHost,
    windows: SnapshotStateList<ComposeState>, panel: MutableState<ComposeState?>,
) {
    // A blank subject is held back for confirmation instead of being sent.
    if (st.subject.isBlank()) {
        // Overwrites any earlier pending pair, so only the latest blank-subject draft is held.
        pendingNoSubject.value = st to at
        return
    }
    reallySend(services, host, windows, panel, st, at)
}
