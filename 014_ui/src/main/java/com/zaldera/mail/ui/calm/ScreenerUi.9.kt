package com.zaldera.mail.ui.calm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ScreenerSender
import com.zaldera.mail.core.classify.PublicDomains
import com.zaldera.mail.core.classify.TrayClassifier
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.designsystem.OneBAvatar
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBSegmented
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.LocalDateFormats
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2_no
import com.zaldera.mail.ui.resources.pf2a_decide_for
import com.zaldera.mail.ui.resources.pf2a_everyone_at
import com.zaldera.mail.ui.resources.pf2a_preview_note
import com.zaldera.mail.ui.resources.pf2a_this_list
import com.zaldera.mail.ui.resources.pf2a_to_account
import org.jetbrains.compose.resources.stringResource
import kotlin.collections.buildList

// Sender row: avatar, names, subject, preview and the decision controls; expands to a readable preview.
@Composable
private fun SenderRow(
    s: ScreenerSender,
    isOpen: Boolean,
    accountName: String,
    accountColor: Color?,
    decideFor: String,
    onDecideFor: (String) -> Unit,
    onOpen: () -> Unit,
    onYes: (Tray, Boolean) -> Unit,
    onNo: () -> Unit,
) {
    val services = LocalServices.current
    val c = OneBTheme.colors
    val ty = OneBTheme.typography
    val formats = LocalDateFormats.current
    // An open card gets a 2dp accent border instead of 1dp, and a tap anywhere on it calls onOpen.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(c.bgCard, OneBShapes.l)
            .border(if (isOpen) 2.dp else 1.dp, if (isOpen) c.accentStroke else c.strokeSubtle, OneBShapes.l)
            .fluentClickable(rememberSource(), onClick = onOpen)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // main line
        Row(verticalAlignment = Alignment.Top) {
            // With no display name, both the avatar and the bold line fall back to the email
            // address.
            OneBAvatar(s.name ?: s.email, 44.dp)
            Spacer(Modifier.width(14.dp))
            // The two text columns share what the avatar, spacers and buttons leave, 34% and 66%.
            Column(Modifier.weight(0.34f)) {
                OneBText(s.name ?: s.email, style = ty.bodyStrong, color = c.text, maxLines = 1)
                OneBText(s.email, style = ty.body, color = c.text2, maxLines = 1)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The account dot uses the theme accent when the account has no color.
                    Box(Modifier.size(7.dp).background(accountColor ?: c.accent, CircleShape))
                    Spacer(Modifier.width(6.dp))
                    OneBText(
                        stringResource(Res.string.pf2a_to_account, accountName),
                        style = ty.caption, color = c.text3, maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(0.66f)) {
                Row(verticalAlignment = Alignment.Top) {
                    OneBText(s.subject, Modifier.weight(1f), style = ty.bodyStrong, color = c.text, maxLines = 1)
                    Spacer(Modifier.width(12.dp))
                    OneBText(formats.short(s.date), style = ty.caption, color = c.text3, maxLines = 1)
                }
                OneBText(s.preview, style = ty.body, color = c.text3, maxLines = 1)
                val (wIcon, wText) = whyFor(s)
                Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    OneBIcon(wIcon, null, size = 12.dp, tint = c.text4)
                    Spacer(Modifier.width(5.dp))
                    OneBText(wText, style = ty.caption, color = c.text3, maxLines = 1)
                }
            }
            Spacer(Modifier.width(16.dp))
            YesSplit(s, accountName, onYes)
            Spacer(Modifier.width(8.dp))
            OneBButton(stringResource(Res.string.pf2_no), onNo, leadingIcon = FluentIcons.dismiss)
        }
        // expanded: decide-for scope and a readable preview
        if (isOpen) {
            Spacer(Modifier.height(14.dp))
            // 58dp is the 44dp avatar plus the 14dp spacer, so the divider and expanded content
            // line up with the text columns.
            Box(Modifier.fillMaxWidth().padding(start = 58.dp).height(1.dp).background(c.strokeSubtle))
            Column(Modifier.padding(start = 58.dp, top = 14.dp)) {
                // decide-for scope
                val options = buildList<Pair<String, String>> {
                    // The list option goes first when the sender has a list name.
                    s.listName?.let { add("list" to stringResource(Res.string.pf2a_this_list, it)) }
                    add("addr" to s.email)
                    // A domain-wide choice is offered only for a non-empty domain that
                    // PublicDomains does not mark as public.
                    if (s.domain.isNotEmpty() && !PublicDomains.isPublic(s.domain)) {
                        add("domain" to stringResource(Res.string.pf2a_everyone_at, s.domain))
                    }
                }
                // "addr" is always added, so the picker appears only when a list or domain option
                // offers a real choice.
                if (options.size > 1) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OneBText(stringResource(Res.string.pf2a_decide_for), style = ty.body, color = c.text2)
                        Spacer(Modifier.width(12.dp))
                        // If decideFor matches no key, indexOfFirst gives -1 and the first option
                        // is selected; taps map the index back to its key.
                        OneBSegmented(options.map { it.second }, options.indexOfFirst { it.first == decideFor }.coerceAtLeast(0), { onDecideFor(options[it].first) }, height = 34.dp)
                    }
                    Spacer(Modifier.height(12.dp))
                }
                // readable message
                val firstId = s.messageIds.first()
                // The flow is rebuilt only when the first message id changes, and the body stays
                // null until the store emits, so the preview text shows first.
                val body by remember(firstId) { services.store.body(firstId) }.collectAsState(null)
                // Plain text wins, then HTML reduced to text, then the one-line preview, so the
                // expanded card always has something to show.
                val text = body?.plain ?: body?.html?.let { TrayClassifier.htmlText(it) } ?: s.preview
                // Splits on blank-line runs or single newlines, trims, drops empties and keeps at
                // most 8 paragraphs; "Hi\n\nThanks\nBye" gives ["Hi", "Thanks", "Bye"].
                val paras = text.split(Regex("\\n\\s*\\n|\\n")).map { it.trim() }.filter { it.isNotEmpty() }.take(8)
                paras.forEach { p ->
                    OneBText(p, Modifier.widthIn(max = 840.dp).padding(bottom = 8.dp), style = ty.bodyLarge, color = c.text)
                }
                // preview note
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OneBIcon(FluentIcons.eyeOff, null, size = 14.dp, tint = c.text3)
                    Spacer(Modifier.width(6.dp))
                    OneBText(stringResource(Res.string.pf2a_preview_note), style = ty.caption, color = c.text3)
                }
            }
        }
    }
}
