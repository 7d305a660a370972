/*
 * Routes reading-pane events into compose windows, confirmation dialogs, link opening and
 * unsubscribe requests, and adds a few small composables for the bars and dialog buttons. An
 * action that needs a confirmation first stores its request in a MutableState. The matching
 * confirm handler clears that state before it launches the real work. Open compose windows sit in
 * a shared SnapshotStateList, so adding or removing one is seen by whatever reads that list.
 * Longer steps are started with scope.launch, so each handler returns to the UI at once.
 */
package com.zaldera.mail.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.dialogAction
import com.zaldera.mail.render.MessageViewEvent
import com.zaldera.mail.ui.calm.CalmReaderBars
import com.zaldera.mail.ui.compose.ComposeCard
import com.zaldera.mail.ui.compose.ComposeCallbacks
import com.zaldera.mail.ui.compose.ComposeState
import com.zaldera.mail.ui.main.ComposeRequest
import com.zaldera.mail.ui.main.ReadingPaneHost
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.rd_cancel
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

private fun onComposeFill(
    scope: CoroutineScope,
    st: ComposeState,
    host: ReadingPaneHost,
    windows: SnapshotStateList<ComposeState>,
    services: MailServices,
    pendingFill: androidx.compose.runtime.MutableState<Triple<ComposeState, Instant, String>?>,
    pendingNoSubject: androidx.compose.runtime.MutableState<Pair<ComposeState, Instant>?>,
    panel: androidx.compose.runtime.MutableState<ComposeState?>,
    at: Instant,
) {
    // This only launches fillAndSend. Every piece of state the launched work might touch is passed
    // in, including both pending-dialog slots, because this helper keeps none of its own.
    scope.launch { fillAndSend(st, host, at, pendingFill, pendingNoSubject, services, windows, panel) }
}

private fun onComposeSend(
    scope: CoroutineScope,
    st: ComposeState,
    host: ReadingPaneHost,
    windows: SnapshotStateList<ComposeState>,
    services: MailServices,
    panel: androidx.compose.runtime.MutableState<ComposeState?>,
) {
    // The order matters. Autosave is stopped, then the content is captured, and then the window is
    // closed. Only after that is sendDraft launched, and it gets the captured snapshot rather than
    // the live state.
    st.cancelAutosave()
    val snap = st.current()
    closeCompose(host, windows, panel, st)
    scope.launch { sendDraft(st, host, services, snap) }
}

private fun onComposeOpen(windows: SnapshotStateList<ComposeState>, st: ComposeState, host: ReadingPaneHost) {
    // The state is appended to the shared window list first, and only then is the host's own
    // compose slot closed.
    windows += st
    host.closeCompose()
}

/**
 * The request uses the host's conversation. threadId is the message's id when m is given, and null
 * when m is null.
 */
private fun onOpenCompose(host: ReadingPaneHost, m: MessageSummary?, mode: ComposeMode) =
    host.openCompose(
        ComposeRequest(
            mode,
            host.conversationId,
            threadId = m?.id,
        ),
    )

private fun onShowToast(host: ReadingPaneHost, text: String) = host.showToast(text)

/** Link click: a suspicious link waits for confirmation when the setting asks for it; otherwise the cleaned URL opens. */
private fun onLinkClicked(
    e: MessageViewEvent.LinkClicked,
    host: ReadingPaneHost,
    services: MailServices,
    scope: CoroutineScope,
    pendingLink: androidx.compose.runtime.MutableState<MessageViewEvent.LinkClicked?>,
) =
    if (e.suspicious && services.settings.values.value.warnSuspiciousLinks) {
        // Nothing opens yet. The event is stored, and the link opens only when
        // onSuspiciousLinkConfirmed runs.
        pendingLink.setPendingLink(e)
    } else {
        openLink(services.cleanLink(e.url), host, scope)
    }

private fun onUnsubscribeRequested(
    header: String,
    m: MessageSummary,
    pendingUnsub: androidx.compose.runtime.MutableState<Pair<MessageSummary, String>?>,
) = pendingUnsub.setPendingUnsub(m to header)

/**
 * The key comes from the object's identity hash rather than its contents. Each ComposeState
 * instance therefore keeps its own list slot, even when two drafts hold equal data.
 */
private fun LazyListScope.composeItem(p: ComposeState, composeCallbacks: ComposeCallbacks) =
    item(key = "compose-${System.identityHashCode(p)}") { ComposeCard(p, composeCallbacks) }

/** The pro bar, when there is one, above the calm reader bars. */
@Composable
private fun readerBars(calm: List<ReaderBar>, bar: ProBar?, host: ReadingPaneHost) {
    // spacedBy adds the 10dp only between children. When there is no pro bar, the calm bars sit at
    // the top with no gap.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (bar != null) {
            ProReaderBar(bar, host)
        }

        CalmReaderBars(calm, host)
    }
}

/** Launches the window's background work and drops it from the list. */
private fun onWindowRemoved(
    w: ComposeState,
    windows: SnapshotStateList<ComposeState>,
    scope: CoroutineScope,
) {
    // The launched block captures w itself, so the work still has the state after the list no
    // longer holds it.
    scope.launch { saveWindow(w) }
    windows.remove(w)
}

private fun onSuspiciousLinkConfirmed(
    e: MessageViewEvent.LinkClicked,
    scope: CoroutineScope,
    services: MailServices,
    host: ReadingPaneHost,
    pendingLink: androidx.compose.runtime.MutableState<MessageViewEvent.LinkClicked?>,
) {
    // Clearing the state first dismisses the dialog. The URL is cleaned here as well, so confirmed
    // and unconfirmed links go through the same cleanLink and openLink path.
    pendingLink.setPendingLink(null)
    openLink(services.cleanLink(e.url), host, scope)
}

private fun onNoSubjectConfirmed(
    st: ComposeState,
    at: Instant,
    scope: CoroutineScope,
    services: MailServices,
    host: ReadingPaneHost,
    windows: SnapshotStateList<ComposeState>,
    panel: androidx.compose.runtime.MutableState<ComposeState?>,
    pendingNoSubject: androidx.compose.runtime.MutableState<Pair<ComposeState, Instant>?>,
) {
    // The pending pair is cleared before the send is launched, so the prompt closes right away
    // while the send runs.
    pendingNoSubject.setPendingNoSubject(null)
    scope.launch { noSubjectSend(st, at, services, host, windows, panel) }
}

private fun onFillConfirmed(
    st: ComposeState,
    at: Instant,
    scope: CoroutineScope,
    services: MailServices,
    host: ReadingPaneHost,
    windows: SnapshotStateList<ComposeState>,
    panel: androidx.compose.runtime.MutableState<ComposeState?>,
    pendingFill: androidx.compose.runtime.MutableState<Triple<ComposeState, Instant, String>?>,
    pendingNoSubject: androidx.compose.runtime.MutableState<Pair<ComposeState, Instant>?>,
) {
    pendingFill.setPendingFill(null)

    // templateFill is set to null before fillSend is launched, so the launched work sees the
    // cleared value.
    st.templateFill = null
    scope.launch { fillSend(st, at, pendingNoSubject, services, host, windows, panel) }
}

private fun onUnsubscribeConfirmed(
    target: String?,
    web: Boolean,
    scope: CoroutineScope,
    services: MailServices,
    m: MessageSummary,
    host: ReadingPaneHost,
    pendingUnsub: androidx.compose.runtime.MutableState<Pair<MessageSummary, String>?>,
) {
    pendingUnsub.setPendingUnsub(null)
    // When target is null, the pending state is still cleared but no work starts. Dismissing and
    // confirming with no target therefore end the same way.
    val target = target ?: return
    scope.launch { unsubscribeSend(web, target, services, m, host) }
}

/**
 * This takes the first capture group of a match and trims it. For example, a group of "  abc "
 * gives "abc". The regex must define at least one group, or groupValues[1] throws.
 */
private fun unsubscribeTargetGroup(it: MatchResult): String =
    it.groupValues[1].trim()

/** Cancel and confirm buttons; for a dangerous action cancel is the primary one. */
@Composable
private fun RowScope.confirmDialogButtons(
    danger: Boolean,
    onDismiss: () -> Unit,
    confirm: String,
    onConfirm: () -> Unit,
) {
    // Cancel comes first in the row. The two style expressions mirror each other, so exactly one
    // of the buttons is Primary whichever way danger is set.
    OneBButton(
        stringResource(Res.string.rd_cancel),
        onDismiss,
        Modifier.dialogAction(),
        if (danger) OneBButtonStyle.Primary else OneBButtonStyle.Standard,
    )
    OneBButton(
        confirm,
        onConfirm,
        Modifier.dialogAction(),
        if (danger) OneBButtonStyle.Standard else OneBButtonStyle.Primary,
    )
}

@Composable
private fun ColumnScope.confirmDialogText(text: String) {
    OneBText(text)
}
