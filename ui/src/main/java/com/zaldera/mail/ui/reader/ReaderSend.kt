package com.zaldera.mail.ui.reader

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.ui.compose.ComposeState
import com.zaldera.mail.ui.compose.pendingQuestions
import com.zaldera.mail.ui.main.ReadingPaneHost
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.cp_bad_address
import com.zaldera.mail.ui.resources.cp_no_recipients
import java.time.Instant
import org.jetbrains.compose.resources.getString

/**
 * Validate, gate, and dispatch a compose pane's send [st]: surfaces validate problems as
 * toasts, asks for pending template answers or a confirmation when the subject is blank, and
 * otherwise really sends it.
 */
internal suspend fun sendComposeState(
    st: ComposeState,
    host: ReadingPaneHost,
    at: Instant?,
    pendingFill: MutableState<Triple<ComposeState, Instant?, String>?>,
    pendingNoSubject: MutableState<Pair<ComposeState, Instant?>?>,
    services: MailServices,
    windows: SnapshotStateList<ComposeState>,
    panel: MutableState<ComposeState?>,
) {
    // Any validation problem is only shown as a toast, and nothing is sent; the gates below run
    // only when validate returns null.
    when (val problem = st.validate()) {
        ComposeState.Problem.NoRecipients -> host.showToast(getString(Res.string.cp_no_recipients))
        is ComposeState.Problem.BadAddress ->
            host.showToast(getString(Res.string.cp_bad_address, problem.address))
        null -> when {
            // Unanswered template questions are checked before the subject, so a blank-subject
            // template send asks its questions first; the first question's first element is kept
            // for the prompt.
            st.templateFill != null && st.pendingQuestions().isNotEmpty() ->
                pendingFill.value = Triple(st, at, st.pendingQuestions().first().first)
            // Storing the state and time holds the send until the blank subject is confirmed.
            st.subject.isBlank() -> pendingNoSubject.value = st to at
            else -> reallySend(services, host, windows, panel, st, at)
        }
    }
}
