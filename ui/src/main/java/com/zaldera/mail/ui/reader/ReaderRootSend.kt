/*
 * Sends a compose draft with no subject check, passing every argument unchanged to reallySend.
 */
package com.zaldera.mail.ui.reader

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.ui.compose.ComposeState
import com.zaldera.mail.ui.main.ReadingPaneHost
import java.time.Instant

/**
 * The arguments are reordered: the draft and time come first here but last in the reallySend call.
 */
internal suspend fun sendSelectedMessage(
    st: ComposeState, at: Instant?, services: MailServices, host: ReadingPaneHost,
    windows: SnapshotStateList<ComposeState>, panel: MutableState<ComposeState?>,
) = reallySend(services, host, windows, panel, st, at)
