package com.zaldera.mail.ui.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.render.MessageViewEvent
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.calm.rememberCalmBars
import com.zaldera.mail.ui.compose.ComposeCallbacks
import com.zaldera.mail.ui.compose.ComposeCard
import com.zaldera.mail.ui.compose.ComposeState
import com.zaldera.mail.ui.compose.ComposeWindow
import com.zaldera.mail.ui.main.ComposeRequest
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.main.ReadingPaneHost
import com.zaldera.mail.ui.main.ReadingPaneSlot
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.cp_no_subject_text
import com.zaldera.mail.ui.resources.cp_no_subject_title
import com.zaldera.mail.ui.resources.cp_send_anyway
import com.zaldera.mail.ui.resources.pf1_fill_confirm_send
import com.zaldera.mail.ui.resources.pf1_fill_confirm_text
import com.zaldera.mail.ui.resources.pf1_fill_confirm_title
import com.zaldera.mail.ui.resources.rd_link_open_anyway
import com.zaldera.mail.ui.resources.rd_link_warning_text
import com.zaldera.mail.ui.resources.rd_link_warning_title
import com.zaldera.mail.ui.resources.rd_unsub_confirm_mail
import com.zaldera.mail.ui.resources.rd_unsub_confirm_title
import com.zaldera.mail.ui.resources.rd_unsub_confirm_web
import com.zaldera.mail.ui.resources.rd_unsubscribe
import java.time.Instant
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Slot that shows the conversation reader in the main window's reading pane. */
val A5ReadingPaneSlot: ReadingPaneSlot = ReadingPaneSlot { host, modifier ->
    ReaderRoot(host, modifier)
}

@Composable
fun ReaderRoot(host: ReadingPaneHost, modifier: Modifier) {
    val services = LocalServices.current
    val scope = rememberCoroutineScope()
    // One pane state is shared by every ConversationView branch below.
    val paneState = remember { ReaderPaneState() }
    val panel = remember { mutableStateOf<ComposeState?>(null) }
    // Conversation shown behind the compose panel; null for new or edited
    // drafts, whose card is shown without a thread.
    val panelSource = remember { mutableStateOf<ConversationId?>(null) }
    // A state list, so opening or closing a window recomposes the window loop.
    val windows = remember { mutableStateListOf<ComposeState>() }
    val pendingLink = remember { mutableStateOf<MessageViewEvent.LinkClicked?>(null) }
    val pendingNoSubject = remember { mutableStateOf<Pair<ComposeState, Instant>?>(null) }
    val pendingFill = remember { mutableStateOf<Triple<ComposeState, Instant, String>?>(null) }
    val pendingUnsub = remember { mutableStateOf<Pair<MessageSummary, String>?>(null) }
    // Startup wizard probe: fake mode only.
    val openMain = LocalMainState.current
    LaunchedEffect(Unit) {
        // Runs once, on first composition.
        shotCompose(services, host)
        // The wizard property is honoured only with fake services. "import" opens import; any
        // other value opens add-account.
        System.getProperty("onebmail.wizard")?.takeIf { services.isFake() }?.let {
            if (it == "import") openMain?.requestImport() else openMain?.requestAddAccount()
        }
    }
    // Builds the requested draft and hosts it either in its own window or
    // in the reading pane.
    val request = host.compose
    // Restarts whenever host.compose changes. A null request clears the pane's compose panel but
    // leaves open compose windows alone.
    LaunchedEffect(request) {
        if (request == null) {
            panel.value = null
            return@LaunchedEffect
        }
        // A draft carried by the request is used as is; otherwise one is built. Any exception from
        // building ends in the onFailure branch below.
        runCatching { request.draft ?: prepareDraft(services, request, host) }
            .onSuccess { draft ->
                val st = ComposeState(services, draft, scope)
                if (request.inWindow) {
                    windows.add(st)
                    // Once the draft lives in its own window, the request is closed so the pane
                    // does not also show it.
                    host.closeCompose()
                } else {
                    panel.value = st
                    panelSource.value =
                        if (draft.mode != ComposeMode.NEW && draft.mode != ComposeMode.EDIT_DRAFT) {
                            // An explicit source on the request wins over the conversation
                            // currently selected.
                            request.source ?: host.conversationId
                        } else null
                }
            }
            .onFailure { e ->
                host.showToast((e as? MailException)?.error?.toString() ?: e.message.orEmpty())
                // On failure the request is closed as well, so a failed draft is never retried on
                // its own.
                host.closeCompose()
            }
    }
    // Keyed on host only; the callbacks read state holders, not their values, so they need no
    // rebuild when those values change.
    val composeCallbacks = remember(host) {
        ComposeCallbacks(
            onSent = { st, sent ->
                host.onComposeSent(st.draft.mailboxId, sent, st.undoLoop)
                if (st.isUnified && st.draft.fromIdentity == null) {
                    pendingFill.value = Triple(st, sent, st.effectiveFromEmail())
                } else {
                    recordSent(services, host, st, sent)
                }
            },
            onOpenInWindow = { st ->
                windows.add(st)
                panel.value = null
            },
            onClosePanel = { st -> if (panel.value === st) panel.value = null },
        )
    }
    val readerCallbacks = remember(host) {
        ReaderCallbacks(
            onReply = { mode, m -> host.compose = ComposeRequest(mode, m) },
            onCatalog = { url -> host.showProposalSettings(url) },
            onLinkClicked = { e -> pendingLink.value = e },
            onUnsubscribe = { summary, header ->
                pendingUnsub.value = summary to header
            },
        )
    }
    val selected = host.conversationId
    Box(modifier) {
        val composing = panel.value
        if (composing != null) {
            // With a source thread the compose card leads the thread's list;
            // without one the card stands alone.
            val context = panelSource.value
            if (context != null) {
                ConversationView(
                    conversationId = context,
                    paneState = paneState,
                    callbacks = readerCallbacks,
                    modifier = Modifier.fillMaxSize(),
                    calmBarsOnly = false,
                    leadingItems = { item { ComposeCard(composing, composeCallbacks) } },
                )
            } else {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 2.dp, top = 0.dp, end = 4.dp, bottom = 24.dp),
                ) {
                    ComposeCard(composing, composeCallbacks)
                }
            }
        } else if (selected == null) {
            EmptyReadingPane(Modifier.fillMaxSize())
        } else {
            // The header is passed only when the pro bar or the calm bars have something to show;
            // otherwise it is null.
            val proBar = rememberProBar(selected)
            val calmBars = rememberCalmBars(selected)
            ConversationView(
                conversationId = selected,
                paneState = paneState,
                callbacks = readerCallbacks,
                modifier = Modifier.fillMaxSize(),
                listHeader = if (proBar != null || calmBars.isNotEmpty()) {
                    { ProWithCalmBars(proBar, calmBars, host) }
                } else null,
            )
        }
    }
    // Standalone compose windows: one per state, each closing on its own.
    windows.toList().forEach { w ->
        key(w) { ComposeWindow(w, composeCallbacks) { windows.remove(w) } }
    }
    // Link confirmation: shows the anchor text next to the host the link
    // really points to.
    pendingLink.value?.let { clicked ->
        ConfirmDialog(
            title = stringResource(Res.string.rd_link_warning_title),
            text = stringResource(
                Res.string.rd_link_warning_text,
                clicked.visibleText ?: "",
                hostOf(clicked.url),
            ),
            confirmLabel = stringResource(Res.string.rd_link_open_anyway),
            onDismiss = { pendingLink.value = null },
            onConfirm = {
                pendingLink.value = null
                host.showToast("Opened ${clicked.url}")
            },
            destructive = true,
        )
    }
    // A send without a subject asks first; Send anyway sends regardless.
    pendingNoSubject.value?.let { (st, at) ->
        ConfirmDialog(
            title = stringResource(Res.string.cp_no_subject_title),
            text = stringResource(Res.string.cp_no_subject_text),
            confirmLabel = stringResource(Res.string.cp_send_anyway),
            onDismiss = { pendingNoSubject.value = null },
            onConfirm = {
                pendingNoSubject.value = null
                scope.launch {
                    // force = true skips the missing-subject check. A non-null result is a message
                    // explaining why the send was blocked.
                    awaitSendBlocked(
                        services.dispatchSend(st.draft, st.sendOpts(force = true)),
                    )?.let { host.showToast(it) }
                }
            },
        )
    }
    // Confirmation before filling in the sender address and sending.
    pendingFill.value?.let { (st, at, addr) ->
        ConfirmDialog(
            title = stringResource(Res.string.pf1_fill_confirm_title, addr),
            text = stringResource(Res.string.pf1_fill_confirm_text),
            confirmLabel = stringResource(Res.string.pf1_fill_confirm_send),
            onDismiss = { pendingFill.value = null },
            onConfirm = {
                pendingFill.value = null
                scope.launch {
                    // Sends a copy carrying the confirmed sender address. A missing subject opens
                    // the no-subject dialog with the original state and time.
                    val sent = dispatchOrGate(
                        services, host, st.copy(fromEmail = addr), st.undoLoop,
                        invalidAddress = { showAddresses(host, it) },
                        noSubject = { pendingNoSubject.value = st to at },
                    )
                    // Records the send only when dispatchOrGate reports it was dispatched, not
                    // when a gate stopped it.
                    if (sent) recordSent(services, host, st, at)
                }
            },
        )
    }
    // Unsubscribe confirmation: names the web page or the mailto: address
    // the request goes to.
    pendingUnsub.value?.let { (m, header) ->
        val target = unsubscribeTarget(header)
        // Matches both http and https. A null target counts as mail, and the text then names an
        // empty address.
        val web = target?.startsWith("http") == true
        ConfirmDialog(
            title = stringResource(Res.string.rd_unsub_confirm_title, m.from.display),
            text = if (web) stringResource(Res.string.rd_unsub_confirm_web)
            else stringResource(
                Res.string.rd_unsub_confirm_mail,
                target?.removePrefix("mailto:")?.substringBefore('?').orEmpty(),
            ),
            confirmLabel = stringResource(Res.string.rd_unsubscribe),
            onDismiss = { pendingUnsub.value = null },
            onConfirm = {
                pendingUnsub.value = null
                scope.launch {
                    // The web page is opened only for http targets; the unsubscribe call is made
                    // in both cases.
                    if (target != null && web) host.openExternal(target)
                    awaitSendBlocked(services.unsubscribe(m.id))?.let { host.showToast(it) }
                }
            },
        )
    }
}
