package com.zaldera.mail.ui.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.api.SanitizeOptions
import com.zaldera.mail.core.model.Attachment
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBAvatar
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBVerticalScrollbar
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.panelShadow
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.render.MessageContent
import com.zaldera.mail.render.MessageViewEvent
import com.zaldera.mail.render.MessageViewStyle
import com.zaldera.mail.render.rememberMessageViewState
import com.zaldera.mail.ui.LocalDateFormats
import com.zaldera.mail.ui.LocalMessageView
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.LocalPickerParent
import com.zaldera.mail.ui.common.ReadingArt
import com.zaldera.mail.ui.newsletters.NewsletterBar
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.b1_notify_open
import com.zaldera.mail.ui.resources.main_cmd_forward
import com.zaldera.mail.ui.resources.main_cmd_more
import com.zaldera.mail.ui.resources.main_cmd_reply
import com.zaldera.mail.ui.resources.main_cmd_reply_all
import com.zaldera.mail.ui.resources.rd_save_all
import com.zaldera.mail.ui.resources.rd_save_as
import com.zaldera.mail.ui.resources.rd_show_images
import com.zaldera.mail.ui.resources.settings_block_images_sub
import com.zaldera.mail.ui.resources.to_label
import com.zaldera.mail.ui.theme.LocalResolvedTheme
import com.zaldera.mail.ui.theme.ReadingFonts
import com.zaldera.mail.ui.theme.ReadingText
import com.zaldera.mail.ui.theme.readingMaxLine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * The reading pane's conversation: a header with the subject and the reply commands, then the
 * thread's messages as cards. The newest and the unread cards open expanded; an expanded card
 * shows its body through the [com.zaldera.mail.render.MessageView] (sanitised HTML, or the plain
 * text), its attachments, and folds the quoted history under a button.
 *
 * [leadingItems] go before everything (an inline reply being written); [listHeader] sits under
 * the header (Pro and Calm bars).
 */
@Composable
fun ConversationView(
    conversationId: ConversationId,
    paneState: ReaderPaneState,
    callbacks: ReaderCallbacks,
    modifier: Modifier = Modifier,
    leadingItems: (LazyListScope.() -> Unit)? = null,
    listHeader: (@Composable () -> Unit)? = null,
) {
    val services = LocalServices.current
    val colors = OneBTheme.colors
    val settings by services.settings.values.collectAsState()
    val messages by remember(conversationId) { services.store.conversationMessages(conversationId) }
        .collectAsState(null)
    val conv = remember(conversationId) { ConversationState(services) }
    // The list seen last, so new arrivals open without re-opening what was closed.
    val seen = remember(conversationId) { arrayOf<List<MessageSummary>>(emptyList()) }
    val list = messages.orEmpty()
    LaunchedEffect(list) {
        conv.onNewMessages(seen[0], list)
        seen[0] = list
    }
    // A delayed mark-read: the conversation counts as read once it stayed open that long. No
    // delay means the list marked it already; null means never.
    LaunchedEffect(conversationId, settings.markReadAfterSeconds) {
        val after = settings.markReadAfterSeconds ?: return@LaunchedEffect
        if (after <= 0) return@LaunchedEffect
        delay(after * 1000L)
        val unread = services.store.conversationMessages(conversationId).first()
            .filter { !it.flags.seen }.map { it.id }
        if (unread.isNotEmpty()) runCatching { services.operations.enqueue(MailOperation.SetSeen(unread, true)) }
    }
    val cardCallbacks = remember(callbacks) { MessageCardCallbacks(callbacks.toast) }
    val ordered = remember(list, settings.newestFirst) { ConversationState.ordered(list, settings.newestFirst) }
    val latest = list.maxByOrNull { it.date }
    val listState = rememberLazyListState()

    Box(modifier.panelShadow(colors.isDark).background(colors.bgCard, OneBShapes.xl)) {
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            leadingItems?.invoke(this)
            if (latest != null) {
                item(key = "header") {
                    ConversationHeader(latest, paneState, onReply = { mode -> callbacks.compose(mode, latest) }) {
                        conv.expandAll(list)
                    }
                }
            }
            if (listHeader != null) item(key = "bars") { listHeader() }
            items(ordered, key = { it.id.value }) { m ->
                MessageCard(m, conv, paneState, settings, callbacks, cardCallbacks)
            }
            item(key = "end") { Spacer(Modifier.height(24.dp)) }
        }
        OneBVerticalScrollbar(rememberScrollbarAdapter(listState), true, Modifier.align(Alignment.CenterEnd))
        // The address of the hovered link, at the bottom like a browser's status line.
        paneState.hoverUrl?.let { url ->
            OneBText(
                url,
                Modifier.align(Alignment.BottomStart).padding(8.dp).widthIn(max = 480.dp)
                    .background(colors.bgSubtle, OneBShapes.m).padding(horizontal = 8.dp, vertical = 3.dp),
                style = OneBTheme.typography.caption, color = colors.text2, maxLines = 1,
            )
        }
    }
}

/** The reading pane with nothing selected. */
@Composable
fun EmptyReadingPane(modifier: Modifier = Modifier) {
    val colors = OneBTheme.colors
    Box(
        modifier.panelShadow(colors.isDark).background(colors.bgCard, OneBShapes.xl),
        contentAlignment = Alignment.Center,
    ) {
        ReadingArt()
    }
}

@Composable
private fun ConversationHeader(
    latest: MessageSummary,
    paneState: ReaderPaneState,
    onReply: (ComposeMode) -> Unit,
    onExpandAll: () -> Unit,
) {
    val colors = OneBTheme.colors
    Column(Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)) {
        OneBText(latest.subject, style = OneBTheme.typography.title3, color = colors.text)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            OneBButton(stringResource(Res.string.main_cmd_reply), { onReply(ComposeMode.REPLY) }, style = OneBButtonStyle.Subtle, icon = FluentIcons.arrowReply)
            OneBButton(stringResource(Res.string.main_cmd_reply_all), { onReply(ComposeMode.REPLY_ALL) }, style = OneBButtonStyle.Subtle, icon = FluentIcons.arrowReplyAll)
            OneBButton(stringResource(Res.string.main_cmd_forward), { onReply(ComposeMode.FORWARD) }, style = OneBButtonStyle.Subtle, icon = FluentIcons.arrowForward)
            ToolSeparator()
            OneBIconButton(FluentIcons.textAlignLeft, null, { paneState.readAsText = !paneState.readAsText }, on = paneState.readAsText)
            OneBIconButton(FluentIcons.chevronDown, null, onExpandAll)
        }
    }
}

/** One message of the thread: a single line while folded, the whole message when expanded. */
@Composable
private fun MessageCard(
    m: MessageSummary,
    conv: ConversationState,
    paneState: ReaderPaneState,
    settings: AppSettings,
    callbacks: ReaderCallbacks,
    cardCallbacks: MessageCardCallbacks,
) {
    val colors = OneBTheme.colors
    val formats = LocalDateFormats.current
    val expanded = conv.isExpanded(m.id)
    val src = rememberSource()
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .border(1.dp, colors.strokeSubtle, OneBShapes.l)
            .background(colors.bgCard, OneBShapes.l),
    ) {
        Row(
            Modifier.fillMaxWidth().fluentClickable(src) { conv.toggle(m.id) }.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OneBAvatar(m.from.display, 32.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                OneBText(
                    m.from.display, style = if (m.flags.seen) OneBTheme.typography.body else OneBTheme.typography.bodyStrong,
                    color = colors.text, maxLines = 1,
                )
                if (expanded) {
                    val to = (m.to + m.cc).joinToString(", ") { it.display }
                    if (to.isNotEmpty()) OneBText(stringResource(Res.string.to_label, to), style = OneBTheme.typography.caption, color = colors.text3, maxLines = 1)
                } else {
                    OneBText(m.preview, style = OneBTheme.typography.caption, color = colors.text3, maxLines = 1)
                }
            }
            Spacer(Modifier.width(8.dp))
            OneBText(formats.long(m.date), style = OneBTheme.typography.caption, color = colors.text3, maxLines = 1)
            if (expanded) {
                Spacer(Modifier.width(4.dp))
                OneBIconButton(FluentIcons.arrowReply, stringResource(Res.string.main_cmd_reply), { callbacks.compose(ComposeMode.REPLY, m) }, size = 28.dp)
                OneBIconButton(FluentIcons.arrowReplyAll, stringResource(Res.string.main_cmd_reply_all), { callbacks.compose(ComposeMode.REPLY_ALL, m) }, size = 28.dp)
                OneBIconButton(FluentIcons.arrowForward, stringResource(Res.string.main_cmd_forward), { callbacks.compose(ComposeMode.FORWARD, m) }, size = 28.dp)
            }
        }
        if (expanded) MessageBodyArea(m, conv, paneState, settings, callbacks, cardCallbacks)
    }
}

/** The loaded body: newsletter bar, privacy strip, the rendered text, the fold, attachments. */
@Composable
private fun MessageBodyArea(
    m: MessageSummary,
    conv: ConversationState,
    paneState: ReaderPaneState,
    settings: AppSettings,
    callbacks: ReaderCallbacks,
    cardCallbacks: MessageCardCallbacks,
) {
    val services = LocalServices.current
    val colors = OneBTheme.colors
    // Null until the body arrives; a failed load shows its reason instead.
    val loaded by produceState<Result<MessageBody>?>(null, m.id) {
        value = try {
            Result.success(services.sync.loadBody(m.id))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    val result = loaded ?: return Spacer(Modifier.height(48.dp))
    val body = result.getOrElse { e ->
        OneBText(e.message ?: e.javaClass.simpleName, Modifier.padding(16.dp), style = OneBTheme.typography.body, color = colors.danger)
        return
    }
    val allowRemote = !settings.blockRemoteImages || conv.allowRemote(m, settings.trustedSenders)
    val quoteOpen = conv.quoteOpen[m.id] == true
    val html = body.html
    // The quote is split off the source, and the visible part sanitised on a worker thread.
    val shown by produceState<Shown?>(null, body, allowRemote, quoteOpen, settings.stripTrackers, paneState.readAsText) {
        value = withContext(Dispatchers.Default) {
            if (html != null && !paneState.readAsText) {
                val split = QuoteSplitter.splitHtml(html)
                val source = if (quoteOpen || split.quoted == null) html else split.main
                val inline = body.attachments.mapNotNull { it.contentId }.toSet()
                val sanitized = services.html.sanitize(
                    source,
                    SanitizeOptions(allowRemoteImages = allowRemote, inlineContentIds = inline, cleanLinks = settings.stripTrackers),
                )
                Shown(MessageContent.Html("${m.id.value}:$allowRemote:$quoteOpen", sanitized, allowRemote = allowRemote), split.quoted != null, sanitized.remoteImagesBlocked)
            } else {
                val text = body.plain ?: html?.let { com.zaldera.mail.render.PlainTextMessageView.htmlToText(it) }.orEmpty()
                val split = QuoteSplitter.splitPlain(text)
                val visible = if (quoteOpen || split.quoted == null) text else split.main
                Shown(MessageContent.Plain("${m.id.value}:text:$quoteOpen", visible), split.quoted != null, 0)
            }
        }
    }
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp)) {
        body.listUnsubscribe?.let { header ->
            NewsletterBar(m, onUnsubscribe = { callbacks.unsubscribe(m, header) }, modifier = Modifier.padding(bottom = 8.dp))
        }
        val s = shown ?: return@Column
        if (s.remoteBlocked > 0 && conv.privacyDismissed[m.id] != true) {
            PrivacyStrip(onShow = { conv.showImages[m.id] = true }, onDismiss = { conv.privacyDismissed[m.id] = true })
        }
        MessageBody(s.content, paneState, callbacks, cardCallbacks)
        if (s.folded) {
            // The fold: "…" opens the quoted history, and closes it again.
            OneBIconButton(
                FluentIcons.moreHorizontal, stringResource(Res.string.main_cmd_more),
                { conv.quoteOpen[m.id] = !quoteOpen }, on = quoteOpen, size = 28.dp,
            )
        }
        val files = body.attachments.filter { !it.isInline }
        if (files.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Attachments(files, cardCallbacks)
        }
    }
}

private class Shown(val content: MessageContent, val folded: Boolean, val remoteBlocked: Int)

@Composable
private fun MessageBody(
    content: MessageContent,
    paneState: ReaderPaneState,
    callbacks: ReaderCallbacks,
    cardCallbacks: MessageCardCallbacks,
) {
    val view = LocalMessageView.current
    val colors = OneBTheme.colors
    val services = LocalServices.current
    val settings by services.settings.values.collectAsState()
    val reading = ReadingText.of(LocalResolvedTheme.current)
    val style = MessageViewStyle(
        textColor = colors.text,
        linkColor = colors.accentText,
        background = colors.bgCard,
        fontFamily = if (reading.serif) ReadingFonts.serif else androidx.compose.ui.text.font.FontFamily.Default,
        fontSize = reading.fontSize.sp,
        lineHeight = reading.lineHeight.sp,
        darkTheme = colors.isDark,
        zoomPercent = settings.zoomPercent,
        serif = reading.serif,
    )
    val viewState = rememberMessageViewState(content.key)
    // Engines drawing in their own surface report their height; the text engine sizes itself.
    var reported by remember(content.key) { mutableStateOf<Float?>(null) }
    val sized = view.engine != "text"
    val modifier = Modifier.fillMaxWidth().widthIn(max = readingMaxLine()).let {
        if (sized) it.height((reported ?: 120f).coerceAtMost(style.maxContentHeightDp).dp) else it
    }
    view.Content(content, style, viewState, modifier) { e ->
        viewState.report(e)
        when (e) {
            is MessageViewEvent.LinkClicked -> callbacks.link(e)
            is MessageViewEvent.LinkHover -> paneState.hoverUrl = e.url
            is MessageViewEvent.ContentHeight -> reported = e.heightDp
            is MessageViewEvent.EngineUnavailable -> if (!paneState.engineWarned) {
                paneState.engineWarned = true
                cardCallbacks.toast(e.reason)
            }
            else -> Unit
        }
    }
}

/** Remote images were held back: load them for this message, or put the notice away. */
@Composable
private fun PrivacyStrip(onShow: () -> Unit, onDismiss: () -> Unit) {
    val colors = OneBTheme.colors
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp).background(colors.bgSubtle, OneBShapes.l).padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(FluentIcons.imageOff, null, size = 16.dp, tint = colors.text3)
        Spacer(Modifier.width(8.dp))
        OneBText(stringResource(Res.string.settings_block_images_sub), Modifier.weight(1f), style = OneBTheme.typography.caption, color = colors.text2, maxLines = 2)
        OneBButton(stringResource(Res.string.rd_show_images), onShow, style = OneBButtonStyle.Ghost, icon = FluentIcons.eye)
        OneBIconButton(FluentIcons.dismiss, null, onDismiss, size = 28.dp)
    }
}

/** The message's files as cards; a card opens its file, its menu saves it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Attachments(files: List<Attachment>, callbacks: MessageCardCallbacks) {
    val services = LocalServices.current
    val picker = LocalPickerParent.current
    val scope = rememberCoroutineScope()
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (a in files) {
            Box {
                var menu by remember { mutableStateOf(false) }
                AttachmentCard(
                    name = a.fileName, mime = a.mimeType, size = a.size,
                    onOpen = { scope.launch { openAttachment(a, services, callbacks) } },
                    onMore = { menu = true },
                    moreLabel = stringResource(Res.string.main_cmd_more),
                )
                OneBMenu(menu, { menu = false }, MenuAnchor.Below(alignEnd = true), minWidth = 200.dp) {
                    OneBMenuItem(stringResource(Res.string.b1_notify_open), {
                        menu = false
                        scope.launch { openAttachment(a, services, callbacks) }
                    }, icon = FluentIcons.open)
                    if (picker != null) {
                        OneBMenuItem(stringResource(Res.string.rd_save_as), {
                            menu = false
                            scope.launch { saveAttachmentAs(a, picker, services, callbacks) }
                        }, icon = FluentIcons.arrowDownload)
                        if (files.size > 1) {
                            OneBMenuItem(stringResource(Res.string.rd_save_all), {
                                menu = false
                                scope.launch { saveAllAttachments(files, picker, services, callbacks) }
                            }, icon = FluentIcons.arrowDownload)
                        }
                    }
                }
            }
        }
    }
}
