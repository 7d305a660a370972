package com.zaldera.mail.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.mohamedrejeb.richeditor.ui.BasicRichTextEditor
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBSplitButton
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.render.MessageContent
import com.zaldera.mail.render.MessageViewStyle
import com.zaldera.mail.render.PlainTextMessageView
import com.zaldera.mail.render.rememberMessageViewState
import com.zaldera.mail.ui.LocalDateFormats
import com.zaldera.mail.ui.LocalMessageView
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.calm.RemindChip
import com.zaldera.mail.ui.calm.RemindMeButton
import com.zaldera.mail.ui.common.FilePickers
import com.zaldera.mail.ui.common.FileRequest
import com.zaldera.mail.ui.common.LocalPickerParent
import com.zaldera.mail.ui.common.ProDateTimeDialog
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.main.markTextInput
import com.zaldera.mail.ui.reader.AttachmentCard
import com.zaldera.mail.ui.reader.ToolSeparator
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_f_later
import com.zaldera.mail.ui.resources.cp_bcc
import com.zaldera.mail.ui.resources.cp_remove
import com.zaldera.mail.ui.resources.main_cmd_delete
import com.zaldera.mail.ui.resources.main_cmd_more
import com.zaldera.mail.ui.resources.main_filter_from
import com.zaldera.mail.ui.resources.pf1_field_subject
import com.zaldera.mail.ui.resources.pf1_later_choose
import com.zaldera.mail.ui.resources.pf1_send_now
import com.zaldera.mail.ui.resources.pf4_sf_cc
import com.zaldera.mail.ui.resources.pf4_sf_to
import com.zaldera.mail.ui.resources.pro_feature_attachments
import java.time.DayOfWeek
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** The smallest compose window, in dp at 100 % zoom: toolbar, fields and a few body lines fit. */
const val ComposeReservedWidth = 560f
const val ComposeReservedHeight = 420f

/**
 * The compose form, inline in the reading pane or filling a compose window: the send button with
 * its send-later menu, attach, templates and reminder, the From / To / Cc / Bcc / Subject fields,
 * the attachments, the rich-text body with the signature under it, and the quoted message
 * folded at the end. Every edit schedules an autosave of the draft.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ComposeCard(
    state: ComposeState,
    callbacks: ComposeCallbacks,
    modifier: Modifier = Modifier,
    standaloneWindow: Boolean = false,
) {
    val services = LocalServices.current
    val colors = OneBTheme.colors
    val t = OneBTheme.typography
    val scope = rememberCoroutineScope()
    val picker = LocalPickerParent.current
    val main = LocalMainState.current
    val settings by services.settings.values.collectAsState()
    var laterMenu by remember { mutableStateOf(false) }
    var laterUpsell by remember { mutableStateOf(false) }
    var choose by remember { mutableStateOf(false) }
    // Body edits autosave like every other field; the first emission is the loaded body.
    LaunchedEffect(state) {
        var first = true
        snapshotFlow { state.editor.annotatedString.text }.collect {
            if (first) first = false else state.changed()
        }
    }
    val sendNow = { callbacks.send(state, null) }
    val labels = fieldLabels()
    val now = services.clock.instant().atZone(services.clock.zone)
    val context = state.templateContext(
        now.toLocalDate(), now.toLocalTime(),
        settings.workingDays.map { DayOfWeek.of(it) }.toSet(), labels,
    )
    val dark = colors.isDark

    Column(
        modifier
            .fillMaxWidth()
            .padding(if (standaloneWindow) 0.dp else 8.dp)
            .background(colors.bgCard, OneBShapes.xl)
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when {
                    e.isCtrlPressed && (e.key == Key.Enter || e.key == Key.NumPadEnter) -> { sendNow(); true }
                    // Tab walks the template's open questions while a template is being filled.
                    e.key == Key.Tab && state.templateFill != null -> state.selectNextQuestion()
                    else -> false
                }
            },
    ) {
        // ── Toolbar ──
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box {
                OneBSplitButton(
                    stringResource(Res.string.pf1_send_now), FluentIcons.send, sendNow, { laterMenu = true },
                    tooltipHint = "Ctrl+Enter",
                )
                OneBMenu(laterMenu, { laterMenu = false }, MenuAnchor.Below(6.dp), minWidth = 380.dp) {
                    SendLaterMenu(
                        onSendNow = { laterMenu = false; sendNow() },
                        onSchedule = { at -> laterMenu = false; callbacks.send(state, at) },
                        onChoose = { laterMenu = false; choose = true },
                        onUpsell = { laterMenu = false; laterUpsell = true },
                    )
                }
                SendLaterUpsell(laterUpsell) { laterUpsell = false }
            }
            OneBIconButton(
                FluentIcons.attach, stringResource(Res.string.pro_feature_attachments),
                {
                    if (picker != null) scope.launch {
                        FilePickers.pick(FileRequest(FileRequest.Mode.OpenFiles, ""), picker)?.forEach(state::addAttachment)
                    }
                },
            )
            TemplatesButton(
                state,
                onInsert = { tpl -> state.templatePicker = false; state.insertTemplate(tpl, context, dark) },
                onNewFromMessage = {
                    state.templatePicker = false
                    scope.launch {
                        services.pro?.templates?.save(
                            com.zaldera.mail.core.api.Template(
                                id = "", name = state.subject.ifBlank { state.draft.subject },
                                subject = state.subject.ifBlank { null }, bodyHtml = state.current().bodyHtml,
                                accountId = state.accountId,
                            ),
                        )
                    }
                },
            )
            RemindMeButton(state)
            Spacer(Modifier.weight(1f))
            SavedNote(state)
            val popOut = callbacks.popOut
            if (popOut != null && !standaloneWindow) {
                OneBIconButton(FluentIcons.windowMultiple, null, { popOut(state) })
            }
            OneBIconButton(FluentIcons.delete, stringResource(Res.string.main_cmd_delete), { callbacks.discard(state) })
        }
        insertedLabel(state)?.let { label ->
            OneBText(label, Modifier.padding(horizontal = 14.dp), style = t.caption, color = colors.text3, maxLines = 1)
        }
        FillBar(state)
        // ── From ──
        val identities = state.identities()
        if (identities.size > 1) {
            ComposeFieldRow {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box {
                        var menu by remember { mutableStateOf(false) }
                        FieldLabelButton(stringResource(Res.string.main_filter_from)) { menu = true }
                        OneBMenu(menu, { menu = false }, MenuAnchor.Below(), minWidth = 320.dp) {
                            for ((a, id) in identities) {
                                OneBMenuItem(
                                    Address(id.email, id.name).toString(),
                                    { menu = false; state.selectIdentity(a, id) },
                                    checked = id.id == state.identity()?.id,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    val me = state.identity()
                    OneBText(me?.let { Address(it.email, it.name).toString() }.orEmpty(), style = t.body, color = colors.text, maxLines = 1)
                }
            }
        }
        // ── Recipients ──
        RecipientRow(stringResource(Res.string.pf4_sf_to), state, state.to) {
            Row {
                if (!state.showCc) FieldLabelButton(stringResource(Res.string.pf4_sf_cc)) { state.showCc = true }
                if (!state.showBcc) {
                    Spacer(Modifier.width(4.dp))
                    FieldLabelButton(stringResource(Res.string.cp_bcc)) { state.showBcc = true }
                }
            }
        }
        if (state.showCc) RecipientRow(stringResource(Res.string.pf4_sf_cc), state, state.cc)
        if (state.showBcc) RecipientRow(stringResource(Res.string.cp_bcc), state, state.bcc)
        // ── Subject ──
        ComposeFieldRow {
            val hint = stringResource(Res.string.pf1_field_subject)
            BasicTextField(
                value = state.subject,
                onValueChange = { state.subject = it; state.changed() },
                modifier = Modifier.fillMaxWidth().markTextInput(main).semantics { contentDescription = hint },
                textStyle = t.bodyLarge.copy(color = colors.text),
                singleLine = true,
                cursorBrush = SolidColor(colors.text),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        if (state.subject.isEmpty()) OneBText(hint, style = t.bodyLarge, color = colors.text3)
                        inner()
                    }
                },
            )
        }
        RemindChip(state)
        // ── Attachments ──
        if (state.attachments.isNotEmpty()) {
            FlowRow(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (a in state.attachments.toList()) {
                    AttachmentCard(
                        a.fileName, a.mimeType, a.size, onOpen = {}, onMore = null,
                        trailing = {
                            OneBIconButton(FluentIcons.dismiss, stringResource(Res.string.cp_remove), { state.removeAttachment(a) }, size = 28.dp)
                        },
                    )
                }
            }
        }
        // ── Body ──
        BasicRichTextEditor(
            state = state.editor,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 180.dp)
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .markTextInput(main),
            textStyle = t.bodyLarge.copy(color = colors.text),
            cursorBrush = SolidColor(colors.text),
        )
        state.signatureHtml?.let { sig ->
            OneBText(
                "--\n" + PlainTextMessageView.htmlToText(sig),
                Modifier.padding(horizontal = 16.dp), style = t.body, color = colors.text2,
            )
        }
        // ── Quoted message, folded ──
        if (state.quotedHtml != null) {
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                OneBIconButton(
                    FluentIcons.moreHorizontal, stringResource(Res.string.main_cmd_more),
                    { state.quoteOpen = !state.quoteOpen }, on = state.quoteOpen, size = 28.dp,
                )
            }
            if (state.quoteOpen) Quote(state)
        }
        Spacer(Modifier.height(12.dp))
    }

    if (choose) {
        ProDateTimeDialog(
            title = stringResource(Res.string.pf1_later_choose),
            icon = FluentIcons.mailClock,
            confirmLabel = stringResource(Res.string.c3_f_later),
            initial = services.clock.instant().plusSeconds(3600),
            now = services.clock.instant(),
            zone = services.clock.zone,
            onDismiss = { choose = false },
            onConfirm = { at -> choose = false; callbacks.send(state, at) },
        )
    }
}

/** One recipient line: its label, the address pills, and an optional trailing slot. */
@Composable
private fun RecipientRow(
    label: String,
    state: ComposeState,
    list: androidx.compose.runtime.snapshots.SnapshotStateList<Address>,
    trailing: (@Composable () -> Unit)? = null,
) {
    ComposeFieldRow {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OneBText(label, Modifier.width(48.dp), style = OneBTheme.typography.body, color = OneBTheme.colors.text2, maxLines = 1)
            RecipientChips(list, state::isExternal, state::changed, Modifier.weight(1f), ariaLabel = label)
            trailing?.invoke()
        }
    }
}

/** "Saved" time of the draft, or a note while it is being saved. */
@Composable
private fun SavedNote(state: ComposeState) {
    val formats = LocalDateFormats.current
    val at = state.savedAt ?: return
    if (state.saving) return
    OneBText(formats.short(at), style = OneBTheme.typography.caption, color = OneBTheme.colors.text3, maxLines = 1)
}

/** The quoted original, sanitised and shown through the message view. */
@Composable
private fun Quote(state: ComposeState) {
    val colors = OneBTheme.colors
    val sanitized by produceState<com.zaldera.mail.core.api.SanitizedHtml?>(null, state) {
        value = runCatching { state.sanitizedQuote() }.getOrNull()
    }
    val s = sanitized ?: return
    val content = MessageContent.Html("quote:${state.draft.id}", s)
    LocalMessageView.current.Content(
        content,
        MessageViewStyle(colors.text2, colors.accentText, colors.bgCard, darkTheme = colors.isDark),
        rememberMessageViewState(content.key),
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    ) {}
}
