/*
 * Hosts the conversation reader in the main window's reading pane, together with inline and
 * windowed compose, confirmation dialogs and the Pro bar for scheduled, snoozed and returned
 * conversations. ReaderRoot owns all of the pane's state: the inline compose panel and its source
 * thread, the list of compose windows, and one pending holder per dialog. Compose requests from
 * the host go through prepareDraft and end up either in a window or in the panel, which takes
 * priority over the selected conversation. Reader events such as links and unsubscribe either act
 * at once or fill a pending holder, whose dialog then calls openLink or unsubscribeOrBrowse on
 * confirmation. reallySend saves and closes the compose before it sends now, sends after the undo
 * delay, or schedules, and it reopens the draft if that fails.
 */
package com.zaldera.mail.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.zaldera.mail.designsystem.OneBMessageBar
import com.zaldera.mail.designsystem.OneBMessageBarButton
import com.zaldera.mail.designsystem.OneBMessageBarTone
import com.zaldera.mail.ui.calm.CalmBar
import com.zaldera.mail.ui.calm.CalmReaderBars
import com.zaldera.mail.ui.common.ProDateTimeDialog
import com.zaldera.mail.ui.common.ProIcons
import com.zaldera.mail.ui.main.backChip
import com.zaldera.mail.ui.main.returnedItems
import com.zaldera.mail.ui.main.scheduledItems
import com.zaldera.mail.ui.main.snoozedItems
import com.zaldera.mail.ui.resources.cancel
import com.zaldera.mail.ui.resources.main_close
import com.zaldera.mail.ui.resources.pf1_late_edit
import com.zaldera.mail.ui.resources.pf1_later_choose
import com.zaldera.mail.ui.resources.pf1_reschedule
import com.zaldera.mail.ui.resources.pf1_send_now
import com.zaldera.mail.ui.resources.pf1_snz_choose
import com.zaldera.mail.ui.resources.pf1_snz_confirm
import com.zaldera.mail.ui.resources.pf1_snz_done
import com.zaldera.mail.ui.resources.pf1_snz_h
import com.zaldera.mail.ui.resources.pf1_unsnooze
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
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.render.LinkCleaner
import java.net.URI
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlinx.coroutines.flow.first
import com.zaldera.mail.core.api.DraftAttachment
import com.zaldera.mail.designsystem.OneBAlertDialog
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTone
import com.zaldera.mail.designsystem.icons.FluentIcons
import java.nio.file.Files
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldera.mail.core.api.undoSendDelaySeconds
import com.zaldera.mail.ui.calm.FollowUps
import com.zaldera.mail.ui.common.ProTime
import com.zaldera.mail.ui.main.UndoSendRequest
import com.zaldera.mail.ui.resources.cp_send_failed
import com.zaldera.mail.ui.resources.cp_sent
import com.zaldera.mail.ui.resources.cp_untitled
import com.zaldera.mail.ui.resources.pf1_scheduled_toast
import java.util.Locale
import org.jetbrains.compose.resources.getString
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBButton

/** Slot that shows the conversation reader in the main window's reading pane. */
val ReaderReadingPaneSlot: ReadingPaneSlot = ReadingPaneSlot { host, modifier ->
    ReaderRoot(host, modifier)
}

/**
 * Picks one pane content per recomposition, in priority order: the inline compose panel (inside
 * its source thread or alone), the empty pane when nothing is selected, or the selected
 * conversation with its Pro and calm bars. Compose windows and the pending dialogs are composed
 * after the Box, so they appear whatever the pane shows.
 */
@Composable
fun ReaderRoot(host: ReadingPaneHost, modifier: Modifier) {
    val services = LocalServices.current
    val scope = rememberCoroutineScope()
    // One pane state is remembered for the composable's lifetime and passed to both
    // ConversationView calls, so moving between compose-in-thread and plain reading reuses the
    // same object.
    val paneState = remember { ReaderPaneState() }
    // The compose state shown inline; null means the pane shows the reader. It is cleared by a
    // null request, by close, and is never set for windowed requests.
    val panel = remember { mutableStateOf<ComposeState?>(null) }
    // Conversation shown behind the compose panel; null for new or edited
    // drafts, whose card is shown without a thread.
    val panelSource = remember { mutableStateOf<ConversationId?>(null) }
    // A snapshot list, so adding or removing a compose state recomposes the window loop below.
    val windows = remember { mutableStateListOf<ComposeState>() }
    // A non-null value shows the link warning dialog; both dismiss and confirm reset it to null.
    val pendingLink = remember { mutableStateOf<MessageViewEvent.LinkClicked?>(null) }
    // Holds the compose state and its send time (null means send now) while the blank-subject
    // question is open.
    val pendingNoSubject = remember { mutableStateOf<Pair<ComposeState, Instant?>?>(null) }
    // Holds the compose state, send time and the sender address that is shown in the dialog title.
    val pendingFill = remember { mutableStateOf<Triple<ComposeState, Instant?, String>?>(null) }
    // Holds the message and its raw List-Unsubscribe header; the target is derived from the header
    // when the dialog is composed.
    val pendingUnsub = remember { mutableStateOf<Pair<MessageSummary, String>?>(null) }
    // Startup wizard probe: fake mode only.
    val openMain = LocalMainState.current
    // Keyed on Unit, so it runs once each time ReaderRoot enters composition. The wizard value
    // "import" requests an import and any other value requests adding an account; with no main
    // state, nothing happens.
    LaunchedEffect(Unit) {
        shotCompose(services, host)
        System.getProperty("onebmail.wizard")?.takeIf { services.isFake }?.let {
            if (it == "import") openMain?.requestImport() else openMain?.requestAddAccount()
        }
    }
    // Builds the requested draft and hosts it either in its own window or
    // in the reading pane.
    val request = host.compose
    // Keyed on the request, so a new request cancels a draft build that is still running. A null
    // request clears only the inline panel; compose windows stay open.
    LaunchedEffect(request) {
        if (request == null) {
            panel.value = null
            return@LaunchedEffect
        }
        // A request that already carries a draft, such as one reopened after a failed send, is
        // used as is and skips preparation.
        runCatching { request.draft ?: prepareDraft(services, request, host) }
            .onSuccess { draft ->
                val st = ComposeState(services, draft, scope)
                // The windowed path closes the host's request right away, so the pane returns to
                // the reader while the window lives on in the list.
                if (request.inWindow) {
                    windows.add(st)
                    host.closeCompose()
                } else {
                    panel.value = st
                    // Only reply-like modes keep a thread behind the card. For example, a REPLY
                    // request with no source falls back to the conversation selected at that
                    // moment.
                    panelSource.value =
                        if (draft.mode != ComposeMode.NEW && draft.mode != ComposeMode.EDIT_DRAFT) {
                            request.source ?: host.conversationId
                        } else null
                }
            }
            .onFailure { e ->
                if (e is kotlinx.coroutines.CancellationException) throw e
                // The toast shows the MailException's error when there is one, otherwise the
                // exception message, which may be empty.
                host.showToast((e as? MailException)?.error?.toString() ?: e.message.orEmpty())
                host.closeCompose()
            }
    }
    // Rebuilt only when the host changes. The lambdas capture the scope and the remembered
    // holders, which stay the same object across recompositions.
    val composeCallbacks = remember(host) {
        ComposeCallbacks(
            // Validates and gates the send (template questions, blank subject) before sending.
            send = { st, at -> scope.launch { sendComposeState(st, host, at, pendingFill, pendingNoSubject, services, windows, panel) } },
            // Closes the compose and drops its stored draft.
            discard = { st ->
                st.cancelAutosave()
                close(host, windows, panel, st)
                st.draft.id?.let { id -> scope.launch { runCatching { services.sender.deleteDraft(id) } } }
            },
            // Moves the draft from the pane into a window of its own.
            popOut = { st ->
                windows += st
                host.closeCompose()
            },
        )
    }
    // The compose lambda reads host.conversationId when it is invoked, so a reply targets the
    // thread selected at click time.
    val readerCallbacks = remember(host) {
        ReaderCallbacks(
            compose = { mode, m -> host.openCompose(ComposeRequest(mode, host.conversationId, message = m.id)) },
            toast = { text -> host.showToast(text) },
            // A suspicious link waits for confirmation when the setting asks for it; otherwise
            // the cleaned URL opens.
            link = { e ->
                if (e.suspicious && services.settings.values.value.warnSuspiciousLinks) pendingLink.value = e
                else openLink(cleanLink(services, e.url), host, scope)
            },
            unsubscribe = { summary, header -> pendingUnsub.value = summary to header },
        )
    }
    // Read on each recomposition, so a change in the host's selection switches the shown
    // conversation.
    val selected = host.conversationId
    Box(modifier) {
        // While composing inline, the selected conversation is hidden unless it is the panel's
        // source thread.
        val composing = panel.value
        if (composing != null) {
            // With a source thread the compose card leads the thread's list;
            // without one the card stands alone.
            val context = panelSource.value
            // Passing the compose card as a leading item makes it scroll together with the
            // thread's messages.
            if (context != null) {
                ConversationView(
                    conversationId = context,
                    paneState = paneState,
                    callbacks = readerCallbacks,
                    modifier = Modifier.fillMaxSize(),
                    leadingItems = { item { ComposeCard(composing, composeCallbacks) } },
                )
            } else {
                // Without a thread the card gets its own scrolling column, with a larger bottom
                // padding than the other sides.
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
            // Shown only when there is neither an inline compose nor a selection.
            EmptyReadingPane(Modifier.fillMaxSize())
        } else {
            // The Pro bar and calm bars are looked up for the selected conversation. The list
            // header is null, with no header slot, unless at least one bar exists.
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
        key(w) {
            ComposeWindow(w, composeCallbacks) {
                // The save holds its own reference, so dropping the window does not stop it.
                scope.launch { runCatching { w.saveNow() } }
                // The window leaves the list at once, while the save keeps running in the root
                // scope.
                windows.remove(w)
            }
        }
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
            confirm = stringResource(Res.string.rd_link_open_anyway),
            onDismiss = { pendingLink.value = null },
            onConfirm = {
                pendingLink.value = null
                openLink(cleanLink(services, clicked.url), host, scope)
            },
            danger = true,
        )
    }
    // A send without a subject asks first; Send anyway sends regardless.
    pendingNoSubject.value?.let { (st, at) ->
        ConfirmDialog(
            title = stringResource(Res.string.cp_no_subject_title),
            text = stringResource(Res.string.cp_no_subject_text),
            confirm = stringResource(Res.string.cp_send_anyway),
            onDismiss = { pendingNoSubject.value = null },
            onConfirm = {
                pendingNoSubject.value = null
                scope.launch { sendSelectedMessage(st, at, services, host, windows, panel) }
            },
        )
    }
    // Confirmation before filling in the sender address and sending.
    pendingFill.value?.let { (st, at, addr) ->
        ConfirmDialog(
            title = stringResource(Res.string.pf1_fill_confirm_title, addr),
            text = stringResource(Res.string.pf1_fill_confirm_text),
            confirm = stringResource(Res.string.pf1_fill_confirm_send),
            onDismiss = { pendingFill.value = null },
            onConfirm = {
                pendingFill.value = null
                // The fill is dropped, so the send goes on past the questions; a blank subject
                // still asks.
                st.templateFill = null
                scope.launch { sendSelectedMessageChecked(st, at, pendingNoSubject, services, host, windows, panel) }
            },
        )
    }
    // Unsubscribe confirmation: names the web page or the mailto: address
    // the request goes to.
    pendingUnsub.value?.let { (m, header) ->
        val target = unsubscribeTarget(header)
        // unsubscribeTarget returns only https or mailto items, so web is true exactly for an
        // https target. For mailto the text shows the address without its scheme and query, e.g.
        // "mailto:addr?subject=x" shows "addr"; with no target the address is empty.
        val web = target?.startsWith("http") == true
        ConfirmDialog(
            title = stringResource(Res.string.rd_unsub_confirm_title, m.from.display),
            text = if (web) stringResource(Res.string.rd_unsub_confirm_web)
            else stringResource(
                Res.string.rd_unsub_confirm_mail,
                target?.removePrefix("mailto:")?.substringBefore('?').orEmpty(),
            ),
            confirm = stringResource(Res.string.rd_unsubscribe),
            onDismiss = { pendingUnsub.value = null },
            onConfirm = {
                pendingUnsub.value = null
                // Without a target nothing is sent.
                if (target != null) scope.launch { unsubscribeOrBrowse(web, target, services, m, host) }
            },
        )
    }
}

/**
 * Any parse failure, or a URI without a host (as with mailto), yields the raw url. An https link
 * yields only its host part.
 */
private fun hostOf(url: String): String = runCatching { URI(url).host }.getOrNull() ?: url

/**
 * Reads the setting at call time, so a change to it applies to the next click without
 * recomposition.
 */
private fun cleanLink(services: MailServices, url: String): String =
    if (services.settings.values.value.stripTrackers) LinkCleaner.clean(url) else url

/**
 * The scheme check is case-insensitive, but the original url is what gets used. Schemes other than
 * mailto, http and https are ignored without feedback.
 */
private fun openLink(url: String, host: ReadingPaneHost, scope: kotlinx.coroutines.CoroutineScope) {
    val lower = url.lowercase()
    if (lower.startsWith("mailto:")) {
        // Keeps only the recipient part: the text between the scheme colon and the first '?'.
        val addr = url.substringAfter(':').substringBefore('?')
        // A '+' is escaped to %2B first because URLDecoder turns a bare '+' into a space, which
        // would break addresses that contain plus signs.
        val to = ComposeState.parseRecipients(java.net.URLDecoder.decode(addr.replace("+", "%2B"), Charsets.UTF_8)).addresses
        host.openCompose(ComposeRequest(ComposeMode.NEW, null, to = to))
    } else if (lower.startsWith("http://") || lower.startsWith("https://")) {
        // Browsing is launched in the given scope, so openLink itself returns at once.
        scope.launch { SystemActions.browse(url) }
    }
}

/** Picks the unsubscribe target from a `List-Unsubscribe` header value
 *  (angle-bracketed, comma-separated): prefer an https URL, fall back to mailto. */
fun unsubscribeTarget(header: String): String? {
    val items = Regex("<([^>]+)>").findAll(header).map { it.groupValues[1] }.toList()
    return items.firstOrNull { it.startsWith("https://", true) }
        ?: items.firstOrNull { it.startsWith("mailto:", true) }
}

/** Sends an unsubscribe email to a `mailto:addr?subject=…` target. */
internal suspend fun sendUnsubscribe(services: MailServices, m: MessageSummary, mailto: String) {
    // The address is the part before any query. The subject query value is URL-decoded and
    // defaults to "unsubscribe" when absent.
    val addr = mailto.removePrefix("mailto:").substringBefore('?')
    val subject = Regex("[?&]subject=([^&]*)").find(mailto)?.groupValues?.get(1)
        ?.let { java.net.URLDecoder.decode(it, Charsets.UTF_8) } ?: "unsubscribe"
    // checkNotNull throws IllegalStateException when no draft can be prepared for the message's
    // account; the exception reaches the caller.
    val base = checkNotNull(services.sender.prepare(ComposeMode.NEW, null, m.accountId))
    // Only to, subject and body are replaced; every other field comes from the prepared draft for
    // that account.
    services.sender.send(base.copy(to = listOf(Address(addr)), subject = subject, bodyHtml = "<p>unsubscribe</p>"))
}

// ── Compose ──────────────────────────────────────────────────────────────────

/** Builds the draft for a compose request: replies and forwards target the given message
 *  or the newest one in the conversation; new mails use the conversation's account. */
private suspend fun prepareDraft(
    services: MailServices,
    request: ComposeRequest,
    host: ReadingPaneHost,
): Draft {
    // An explicit source conversation is preferred over the current selection.
    val conv = request.source ?: host.conversationId
    // The new-mail branch also covers any mode with neither a conversation nor a message, so a
    // REPLY with nothing selected becomes a new mail.
    return if (request.mode == ComposeMode.NEW || (conv == null && request.message == null)) {
        // Takes the account of the last message in the first list the store emits. With no
        // conversation, or an empty one, accountId is null.
        val accountId = conv?.let { services.store.conversationMessages(it).first().lastOrNull()?.accountId }
        val d = checkNotNull(services.sender.prepare(ComposeMode.NEW, null, accountId))
        // Recipients from the request replace the prepared ones only when there are some.
        d.copy(to = request.to.ifEmpty { d.to })
    } else {
        // conv!! is reached only when request.message is null, and then the branch condition
        // guarantees that conv is non-null. The newest message by date is the target; an empty
        // conversation gives a null target.
        val target = request.message ?: services.store.conversationMessages(conv!!).first().maxByOrNull { it.date }?.id
        checkNotNull(services.sender.prepare(request.mode, target))
    }
}

/** The Pro bar of a conversation: its scheduled send, its snooze, or its return from snooze. */
@Composable
private fun rememberProBar(conv: ConversationId): ProBar? {
    // Precedence is scheduled, then snoozed, then returned: a conversation matching more than one
    // list gets only the first bar.
    val scheduled = scheduledItems()
    val snoozed = snoozedItems()
    val returned = returnedItems()
    // A scheduled send without a conversation of its own is listed under its "sched:" id.
    return scheduled.firstOrNull { it.conversationId == conv || ConversationId("sched:${it.id}") == conv }?.let { ProBar.Scheduled(it) }
        ?: snoozed.firstOrNull { it.conversationId == conv }?.let { ProBar.Snoozed(it) }
        ?: returned.firstOrNull { it.conversationId == conv }?.let { ProBar.Back(it) }
}

/** The pro bar, when there is one, above the calm reader bars. */
@Composable
private fun ProWithCalmBars(bar: ProBar?, calm: List<CalmBar>, host: ReadingPaneHost) {
    // Spacing applies between the Pro bar and the calm bars only when both are present.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (bar != null) ProReaderBar(bar, host)
        CalmReaderBars(calm, host)
    }
}

/**
 * A scheduled send offers send now, another time, edit (back to a draft) and cancel; a snoozed
 * conversation offers unsnooze and another time; a returned one says why it is back.
 */
@Composable
private fun ProReaderBar(bar: ProBar, host: ReadingPaneHost) {
    val services = LocalServices.current
    // Without Pro services the bar renders nothing, even when a ProBar was found.
    val pro = services.pro ?: return
    val main = LocalMainState.current
    val scope = rememberCoroutineScope()
    val zone = services.clock.zone
    val locale = Locale.getDefault()
    // The date and time chooser for a new time, per bar.
    var choose by remember(bar) { mutableStateOf(false) }
    when (bar) {
        is ProBar.Scheduled -> {
            val item = bar.item
            OneBMessageBar(
                visible = true,
                title = stringResource(Res.string.pf1_scheduled_toast, ProTime.longDayTime(item.sendAt, zone, locale)),
                tone = OneBMessageBarTone.Info,
                icon = FluentIcons.mailClock,
            ) {
                // Each action runs as a coroutine in this bar's scope; the bar stays on screen
                // until the underlying lists change.
                OneBMessageBarButton(stringResource(Res.string.pf1_send_now), { scope.launch { sendScheduledNow(pro, item) } }, style = OneBButtonStyle.Primary)
                OneBMessageBarButton(stringResource(Res.string.pf1_later_choose), { choose = true })
                OneBMessageBarButton(stringResource(Res.string.pf1_late_edit), { scope.launch { cancelScheduledAndEditDraft(pro, item, services, host) } })
                OneBMessageBarButton(stringResource(Res.string.cancel), { scope.launch { cancelScheduledWithToast(pro, item, host) } })
            }
            if (choose) {
                // The chooser opens on the current send time and gets the clock's present instant.
                // Confirming closes it before the reschedule coroutine starts.
                ProDateTimeDialog(
                    stringResource(Res.string.pf1_later_choose), FluentIcons.mailClock, stringResource(Res.string.pf1_reschedule),
                    item.sendAt, services.clock.instant(), zone, { choose = false },
                    { at -> choose = false; scope.launch { rescheduleItem(pro, item, at, host, zone, locale) } },
                )
            }
        }
        is ProBar.Snoozed -> {
            val item = bar.item
            OneBMessageBar(
                visible = true,
                title = stringResource(Res.string.pf1_snz_done, ProTime.longDayTime(item.until, zone, locale)),
                tone = OneBMessageBarTone.Info,
                icon = ProIcons.Snooze,
            ) {
                // Unsnoozing goes through a helper that takes the main state, so the selection can
                // be cleared as well.
                OneBMessageBarButton(stringResource(Res.string.pf1_unsnooze), { scope.launch { unsnoozeAndClearSelection(pro, item, main) } }, style = OneBButtonStyle.Primary)
                OneBMessageBarButton(stringResource(Res.string.pf1_snz_choose), { choose = true })
            }
            if (choose) {
                // Same chooser as for scheduled sends, seeded with the current snooze end and
                // applying the chosen time through snoozeItem.
                ProDateTimeDialog(
                    stringResource(Res.string.pf1_snz_h), ProIcons.Snooze, stringResource(Res.string.pf1_snz_confirm),
                    item.until, services.clock.instant(), zone, { choose = false },
                    { at -> choose = false; scope.launch { snoozeItem(pro, item, at) } },
                )
            }
        }
        is ProBar.Back -> OneBMessageBar(
            visible = true,
            title = backChip(bar.item),
            tone = OneBMessageBarTone.Info,
            icon = ProIcons.Snooze,
            onDismiss = { pro.snooze.dismissReturned(bar.item.conversationId) },
            dismissLabel = stringResource(Res.string.main_close),
        )
    }
}

/** Takes [st] off screen: out of the window list, and out of the pane along with its request. */
private fun close(
    host: ReadingPaneHost,
    windows: SnapshotStateList<ComposeState>,
    panel: MutableState<ComposeState?>,
    st: ComposeState,
) {
    // Removing a state that is not in the list does nothing, so the same function serves both
    // windows and the panel.
    windows.remove(st)
    // The identity check clears the pane, and the host's request with it, only when this exact
    // state is the inline one; closing a window leaves the pane alone.
    if (panel.value === st) {
        panel.value = null
        host.closeCompose()
    }
}

/** Confirmation dialog; [danger] switches to the error tone and icon. */
@Composable
fun ConfirmDialog(
    title: String, text: String, confirm: String,
    onDismiss: () -> Unit, onConfirm: () -> Unit, danger: Boolean = false,
) {
    // The Cancel button and an outside dismiss share the same callback, so both clear the caller's
    // pending state.
    OneBAlertDialog(
        onDismiss = onDismiss,
        title = title,
        tone = if (danger) OneBTone.Error else OneBTone.Info,
        icon = if (danger) FluentIcons.shieldError else FluentIcons.questionCircle,
        actions = {
            OneBButton(onClick = onDismiss, text = "Cancel", style = OneBButtonStyle.Standard)
            OneBButton(
                onClick = onConfirm, text = confirm,
                style = if (danger) OneBButtonStyle.Danger else OneBButtonStyle.Primary,
            )
        },
    ) { OneBText(text, style = OneBTheme.typography.body) }
}

/**
 * Opens a prefilled compose view when the `onebmail.compose` system property is set
 * and the fake services are in use.
 */
private suspend fun shotCompose(services: MailServices, host: ReadingPaneHost) {
    // Returns without effect unless the property is set and the fake services are in use.
    val mode = System.getProperty("onebmail.compose") ?: return
    if (!services.isFake) return
    // Waits 300 ms before opening anything.
    delay(300)
    when (mode) {
        "window", "new" -> {
            // first() throws when there are no accounts, which ends this effect with an exception.
            val acc = services.accounts.accounts.value.first()
            val base = checkNotNull(services.sender.prepare(ComposeMode.NEW, null, acc.id))
            // A zero-filled temporary file with the same byte count as the attachment's declared
            // size, so the stored size and the file agree.
            val att = Files.createTempFile("1bmail-shot", ".docx")
            Files.write(att, ByteArray(2_726_297))
            // The prepared body is appended after its first empty paragraph, or whole when there
            // is none.
            val d = base.copy(
                to = listOf(
                    Address("lucia.ferrer@acme-transportes.example", "Lucía Ferrer"),
                    Address("trey@asesores-norte.example", "Tomás Rey"),
                ),
                cc = listOf(Address("marta.gil@acme-transportes.example", "Marta Gil")),
                subject = "Reunión de cierre de la oferta — lunes 12",
                bodyHtml = "<p>Hola a los dos:</p><p>Para cerrar la oferta técnica de la licitación del Puerto propongo vernos el <b>lunes 12 a las 10:00</b> (30 minutos, por videollamada). Revisamos los tres puntos de Tomás y lo dejamos listo para la firma.</p><p>Marta, te pongo en copia por si quieres estar en los últimos diez minutos.</p>" +
                    base.bodyHtml.substringAfter("<p></p>", base.bodyHtml),
                attachments = listOf(DraftAttachment("Oferta_tecnica_v5_TR.docx",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document", 2_726_297, att)),
            )
            // The draft is saved before it is opened, so the request carries the stored draft and
            // prepareDraft is skipped. "window" opens it in a window, "new" in the pane, and
            // unknown modes do nothing.
            host.openCompose(ComposeRequest(ComposeMode.NEW, null, inWindow = mode == "window",
                draft = services.sender.saveDraft(d)))
        }
        "reply" -> host.openCompose(ComposeRequest(ComposeMode.REPLY, host.conversationId))
    }
}

/**
 * Autosave is cancelled before the final save, so no later autosave writes after the send. If
 * saving fails, the in-memory draft is sent instead. The compose is closed before sending, so the
 * UI does not wait on the network.
 */
internal suspend fun reallySend(
    services: MailServices,
    host: ReadingPaneHost,
    windows: androidx.compose.runtime.snapshots.SnapshotStateList<ComposeState>,
    panel: MutableState<ComposeState?>,
    st: ComposeState,
    sendAt: Instant?,
) {
    st.cancelAutosave()
    val draft = runCatching { st.saveNow() }.getOrElse { st.current() }
    close(host, windows, panel, st)
    // The fallback title is only for the undo bar; the draft's own subject is not changed.
    val subject = draft.subject.ifBlank { getString(Res.string.cp_untitled) }
    if (sendAt == null) {
        // Immediate send, held back by the undo-send delay when one is set.
        val delay = services.settings.values.value.undoSendDelaySeconds()
        val started = System.currentTimeMillis()
        try {
            // With a positive delay the send is queued for later, e.g. a delay of 5 gives now plus
            // 5 s and an undo window from started to started + 5000 ms.
            val at = if (delay > 0) services.clock.instant().plusSeconds(delay.toLong()) else null
            val queued = services.sender.send(draft, at)
            // A failure while recording follow-ups is swallowed, so a mail that has already gone
            // out is not reported as failed.
            runCatching {
                FollowUps.afterSend(services.pro?.inbox?.followUps, st, draft)
            }
            // The undo request carries the queued id and a copy of the draft with that id, so it
            // can refer to the queued send and reopen it.
            if (delay != 0) {
                host.showUndoSend(
                    UndoSendRequest(
                        queued.draftId,
                        subject,
                        started,
                        started + delay * 1000L,
                        draft.copy(id = queued.draftId),
                    )
                )
            } else {
                host.showToast(getString(Res.string.cp_sent))
            }
        } catch (e: IllegalArgumentException) {
            host.showToast(getString(Res.string.cp_send_failed, e.message.orEmpty()))
            host.openCompose(ComposeRequest(draft.mode, null, draft = draft))
        } catch (e: MailException) {
            host.showToast(getString(Res.string.cp_send_failed, e.error.toString()))
            host.openCompose(ComposeRequest(draft.mode, null, draft = draft))
        }
    } else {
        val pro = services.pro
        val result = runCatching {
            // With Pro the scheduler gets the time and the clock's zone; without Pro the sender
            // receives the time directly.
            if (pro != null) pro.schedule.schedule(draft, sendAt, services.clock.zone)
            else services.sender.send(draft, sendAt)
        }
        if (result.isSuccess) {
            runCatching {
                FollowUps.afterSend(services.pro?.inbox?.followUps, st, draft)
            }
            host.showToast(
                getString(
                    Res.string.pf1_scheduled_toast,
                    ProTime.longDayTime(sendAt, services.clock.zone, Locale.getDefault()),
                )
            )
        } else {
            // Any failure of either path reopens the draft in compose, with the exception message,
            // possibly empty, in the toast.
            host.showToast(getString(Res.string.cp_send_failed, result.exceptionOrNull()?.message.orEmpty()))
            host.openCompose(ComposeRequest(draft.mode, null, draft = draft))
        }
    }
}
