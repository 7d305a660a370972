package com.zaldera.mail.ui.calm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.PileItem
import com.zaldera.mail.core.api.PileService
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.Pile
import com.zaldera.mail.designsystem.OneBAvatar
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTextField
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.panelShadow
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.ProUpsellCard
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.SpecialView
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.cp_send_failed
import com.zaldera.mail.ui.resources.cp_sent
import com.zaldera.mail.ui.resources.main_cmd_reply
import com.zaldera.mail.ui.resources.main_empty_title
import com.zaldera.mail.ui.resources.pf1_send_now
import com.zaldera.mail.ui.resources.pf1_ups_not_now
import com.zaldera.mail.ui.resources.pf2_in_a_row
import com.zaldera.mail.ui.resources.pf2_pile_later
import com.zaldera.mail.ui.resources.pf2a_back_inbox
import com.zaldera.mail.ui.resources.pf2d_done
import com.zaldera.mail.ui.settings.SettingsSection
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource

/**
 * "One by one": the Reply later pile, one conversation at a time, with a short reply written
 * in place. A sent reply takes the conversation off the pile; Done takes it off without a reply;
 * Not now leaves it on the pile and moves on.
 */
@Composable
fun InARowView(state: MainState, actions: MailActions, modifier: Modifier) {
    val colors = OneBTheme.colors
    val svc = Piles.service()
    Box(
        modifier.panelShadow(colors.isDark).background(colors.bgCard, OneBShapes.xl).clip(OneBShapes.xl),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Without Pro the view holds the upsell only.
        if (svc == null || !Piles.on()) {
            Box(Modifier.padding(24.dp)) {
                ProUpsellCard(
                    ProFeature.PILES,
                    onSeePro = { state.settingsSection = SettingsSection.PRO },
                    onNotNow = { state.open(MailboxSelector.Unified(FolderRole.INBOX)) },
                )
            }
            return@Box
        }
        InARowBody(state, svc)
    }
}

@Composable
private fun InARowBody(state: MainState, svc: PileService) {
    val colors = OneBTheme.colors
    val type = OneBTheme.typography
    // The queue is taken once when the view opens, oldest first, so it does not shrink under the
    // user as replies take conversations off the pile.
    val queue by produceState<List<PileItem>?>(null, svc) {
        value = firstInARowItems(svc).filter { it.pile == Pile.REPLY_LATER }
            .sortedBy { it.since }
    }
    val status = remember { mutableStateMapOf<ConversationId, RowStatus>() }
    var index by remember { mutableStateOf(0) }
    // With nothing on the pile the queue never fills; the view then says so at once.
    val list = queue ?: if (Piles.items().none { it.pile == Pile.REPLY_LATER }) emptyList() else return
    val item = list.getOrNull(index)

    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.widthIn(max = 720.dp).fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
            OneBIconButton(
                FluentIcons.arrowLeft, stringResource(Res.string.pf2_pile_later),
                { state.openSpecial(SpecialView.LATER) }, size = 32.dp,
            )
            Spacer(Modifier.width(8.dp))
            OneBIcon(CalmIcons.InARow, null, size = 20.dp, tint = colors.accentText)
            Spacer(Modifier.width(8.dp))
            OneBText(stringResource(Res.string.pf2_in_a_row), Modifier.weight(1f), type.title3, colors.text, maxLines = 1)
            OneBText("${(index + 1).coerceAtMost(list.size)} / ${list.size}", style = type.caption, color = colors.text3)
        }
        Spacer(Modifier.height(16.dp))
        if (item == null) {
            // Every conversation had its turn.
            Column(Modifier.padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(72.dp).background(colors.accentTint, CircleShape), contentAlignment = Alignment.Center) {
                    OneBIcon(FluentIcons.checkmark, null, size = 32.dp, tint = colors.accentText)
                }
                Spacer(Modifier.height(16.dp))
                OneBText(stringResource(Res.string.main_empty_title), style = type.subtitle, color = colors.text)
                Spacer(Modifier.height(16.dp))
                OneBButton(
                    stringResource(Res.string.pf2a_back_inbox),
                    { state.open(MailboxSelector.Unified(FolderRole.INBOX)) },
                    style = OneBButtonStyle.Primary,
                )
            }
        } else {
            // Keyed on the conversation, so each turn starts with an empty reply.
            androidx.compose.runtime.key(item.conversationId) {
                RowReply(state, item, svc) { s ->
                    status[item.conversationId] = s
                    index++
                }
            }
        }
    }
}

/** One conversation's turn: who wrote, what, and the reply field with its actions. */
@Composable
private fun RowReply(state: MainState, item: PileItem, svc: PileService, onDone: (RowStatus) -> Unit) {
    val services = LocalServices.current
    val colors = OneBTheme.colors
    val type = OneBTheme.typography
    val scope = rememberCoroutineScope()
    val draft = remember { mutableStateOf<Draft?>(null) }
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    val incoming = item.latest
    // The body is fetched when missing, so the reply can quote it; then the reply is prepared.
    LaunchedEffect(incoming.id) {
        rowReplyLoadBody(services, incoming)
        rowReplyPrepareDraft(services, incoming, draft)
        rowReplyFocusRequest(focus)
    }
    val send: () -> Unit = {
        val d = draft.value
        if (d != null && text.isNotBlank() && !sending) {
            sending = true
            error = null
            scope.launch {
                val sent = runCatching {
                    services.sender.send(d.copy(bodyHtml = services.html.plainToHtml(text)))
                }
                sending = false
                sent.onSuccess {
                    state.showToast(getString(Res.string.cp_sent))
                    rowReplyRemoveItem(svc, item) { onDone(RowStatus.SENT) }
                }.onFailure { error = getString(Res.string.cp_send_failed, it.message ?: it.toString()) }
            }
        }
    }
    Column(
        Modifier.widthIn(max = 720.dp).fillMaxWidth()
            .background(colors.bgSubtle, OneBShapes.xl)
            .border(1.dp, colors.strokeSubtle, OneBShapes.xl)
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OneBAvatar(incoming.from.name?.ifBlank { null } ?: incoming.from.email, 32.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                OneBText(incoming.from.name?.ifBlank { null } ?: incoming.from.email,
                    style = type.bodyStrong, color = colors.text, maxLines = 1)
                OneBText(Piles.subjectOf(item.subject), style = type.body, color = colors.text2, maxLines = 1)
            }
        }
        Spacer(Modifier.height(12.dp))
        OneBText(incoming.preview, style = type.body, color = colors.text3, maxLines = 6)
        Spacer(Modifier.height(16.dp))
        OneBTextField(
            text, { text = it },
            Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent { e ->
                // Ctrl+Enter sends, like the compose window.
                if (e.type == KeyEventType.KeyDown && e.isCtrlPressed && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
                    send(); true
                } else false
            },
            placeholder = stringResource(Res.string.main_cmd_reply),
            height = 120.dp,
            singleLine = false,
        )
        error?.let {
            Spacer(Modifier.height(8.dp))
            OneBText(it, style = type.caption, color = colors.danger)
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OneBButton(
                stringResource(Res.string.pf1_send_now), send,
                style = OneBButtonStyle.Primary, icon = FluentIcons.send,
                enabled = draft.value != null && text.isNotBlank() && !sending,
                tooltipHint = "Ctrl+Enter",
            )
            OneBButton(
                stringResource(Res.string.pf2d_done),
                { scope.launch { rowReplyRemoveItem(svc, item) { onDone(RowStatus.DONE) } } },
                icon = FluentIcons.checkmark,
            )
            OneBButton(stringResource(Res.string.pf1_ups_not_now), { onDone(RowStatus.SKIPPED) }, style = OneBButtonStyle.Subtle)
        }
    }
}
