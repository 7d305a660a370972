package com.zaldera.mail.ui.calm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.classify.TrayReason
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.ReceiptKind
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBChip
import com.zaldera.mail.designsystem.OneBChipStyle
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.b1_tray_unread
import com.zaldera.mail.ui.resources.main_filter_all
import com.zaldera.mail.ui.resources.pf2a_why_auto
import com.zaldera.mail.ui.resources.pf2a_why_bank
import com.zaldera.mail.ui.resources.pf2a_why_bill
import com.zaldera.mail.ui.resources.pf2a_why_booking
import com.zaldera.mail.ui.resources.pf2a_why_list
import com.zaldera.mail.ui.resources.pf2a_why_order
import com.zaldera.mail.ui.resources.pf2a_why_person
import com.zaldera.mail.ui.resources.pf2a_why_security
import com.zaldera.mail.ui.resources.pf2a_why_shipping
import com.zaldera.mail.ui.resources.pf2b_always
import com.zaldera.mail.ui.resources.pf5_see_all
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** Why a message sits in its tray, from the classifier's stored reasons. */
private fun whyOf(m: MessageSummary): StringResource {
    val reasons = TrayReason.decode(m.trayWhy)
    return when {
        TrayReason.BULK in reasons -> Res.string.pf2a_why_list
        m.tray == Tray.RECEIPTS && m.trayKind != null -> receiptWhy(m.trayKind)
        TrayReason.AUTOMATED_SENDER in reasons || TrayReason.MACHINE in reasons -> Res.string.pf2a_why_auto
        else -> Res.string.pf2a_why_person
    }
}

/**
 * Reader bar telling which tray [message] went to and why, with the choice to always file its
 * sender into another tray (undoable through [onToast]).
 */
@Composable
fun TrayWhyBar(message: MessageSummary, onToast: (String, suspend () -> Unit) -> Unit) {
    val services = LocalServices.current
    val book = services.pro?.inbox?.senders ?: return
    val tray = message.tray ?: return
    val c = OneBTheme.colors
    val ty = OneBTheme.typography
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    val fromName = message.from.name?.ifBlank { null } ?: message.from.email
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 2.dp)
            .background(c.bgSubtle, OneBShapes.xl)
            .border(1.dp, c.strokeSubtle, OneBShapes.xl)
            .padding(start = 18.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(Trays.icon(tray), null, size = 18.dp, tint = c.accentText)
        Spacer(Modifier.width(12.dp))
        OneBText(stringResource(Trays.label(tray)), style = ty.bodyStrong, color = c.text, maxLines = 1)
        Spacer(Modifier.width(8.dp))
        OneBText(stringResource(whyOf(message)), Modifier.weight(1f), ty.body, c.text3, maxLines = 1)
        Box {
            OneBButton(
                stringResource(Res.string.pf2b_always, fromName), { open = true },
                style = OneBButtonStyle.Subtle, icon = FluentIcons.chevronDown,
            )
            OneBMenu(open, { open = false }, MenuAnchor.Below(alignEnd = true)) {
                Tray.entries.forEach { t ->
                    OneBMenuItem(
                        stringResource(Trays.label(t)),
                        { scope.launch { applyTray(services, book, message, t, onToast, fromName) } },
                        Trays.icon(t),
                        checked = t == tray,
                    )
                }
            }
        }
    }
}

/** Note above the Updates tray: how much is unread there, and the way to the subscriptions. */
@Composable
fun UpdatesNote(unreadCount: Int, onOpenSubscriptions: (() -> Unit)?) {
    val c = OneBTheme.colors
    val ty = OneBTheme.typography
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
            .background(c.bgSubtle, OneBShapes.l)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(CalmIcons.News, null, size = 14.dp, tint = c.accentText)
        Spacer(Modifier.width(8.dp))
        OneBText(
            pluralStringResource(Res.plurals.b1_tray_unread, unreadCount, unreadCount),
            Modifier.weight(1f), ty.caption, c.text2, maxLines = 1,
        )
        if (onOpenSubscriptions != null) {
            val src = rememberSource()
            OneBText(
                stringResource(Res.string.pf5_see_all),
                Modifier.clip(OneBShapes.control).fluentClickable(src, onClick = onOpenSubscriptions)
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                ty.caption.copy(fontWeight = FontWeight.SemiBold), c.accentText, maxLines = 1,
            )
        }
    }
}

/** Receipt kinds as chips above the Receipts tray; the chosen kind filters the list. */
@Composable
fun ReceiptChips(state: MainState, totalCount: Int) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReceiptChip("${stringResource(Res.string.main_filter_all)} · $totalCount", null, state.trayKind == null) {
            state.trayKind = null; state.selected = null
        }
        ReceiptKind.entries.forEach { k ->
            ReceiptChip(stringResource(Trays.kindLabel(k)), k, state.trayKind == k) {
                state.trayKind = k; state.selected = null
            }
        }
    }
}

@Composable
private fun ReceiptChip(text: String, kind: ReceiptKind?, selected: Boolean, onClick: () -> Unit) {
    val src = rememberSource()
    OneBChip(
        text,
        Modifier.clip(OneBShapes.pill).fluentClickable(src, onClick = onClick),
        style = if (selected) OneBChipStyle.Accent else OneBChipStyle.Neutral,
        icon = kind?.let { Trays.kindIcon(it) },
        height = 26.dp,
    )
}
