/*
 * Draws one conversation as a 32dp row of the mail table. The caller passes in the conversation,
 * its selection state, the account label and colour, and the formatted received text, plus click
 * and context-menu callbacks. A shared interaction source feeds both the click handling and the
 * hover fraction that tints the background. Fixed-width columns hold the stripe, attachment,
 * account, received and flag cells. The sender and subject cells split the remaining width by
 * weight, so the columns line up from row to row.
 */
package com.zaldera.mail.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.onSecondaryClick
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource

// Fixed widths of the columns after the subject.
private val colAttach   = 20.dp
/**
 * The sender and subject cells share whatever width these columns leave, in a 1.1 to 2.6 ratio:
 * with 370dp left, the sender gets 110dp and the subject 260dp.
 */
private val colAccount  = 148.dp
private val colReceived = 156.dp
private val colFlag     = 26 .dp

/** One conversation row. Unread rows are bold; showStrip adds the account stripe. */
@Composable
private fun TableRow(
    c: Conversation,
    selected: Boolean,
    accountName: String,
    accountColor: Color,
    showStrip: Boolean,
    sentView: Boolean,
    received: String,
    onClick: () -> Unit,
    onContextMenu: (Offset) -> Unit,
) {
    val colors = OneBTheme.colors
    val typo = OneBTheme.typography
    // The same source goes to fluentClickable below, so the pointer events it records drive the
    // hover value read from s.
    val src = rememberSource()
    val s = rememberInteraction(src)

    // Hover / select background; the hover deepens it.
    val bg = when {
        // Hover works as a blend fraction: at 0 the colour is the base, at 1 the hover colour, and
        // halfway gives an even mix of the two.
        selected -> lerp(colors.bgSelected, colors.bgSelectedHover, s.hover)
        else -> lerp(Color.Transparent, colors.bgHover, s.hover)
    }
    val unread = c.isUnread
    val body = typo.body
    // Only the weight changes, so bold and regular rows keep the same size and line height.
    val strong = body.copy(fontWeight = typo.strong)
    val sender = if (sentView)
        // In the sent view the row lists the recipients of the latest message, so two recipients
        // read as "A; B".
        c.latest.to.joinToString("; ") { it.display }
    else
        c.latest.from.display

    // The outer horizontal padding comes before the background, which keeps the highlight off the
    // list edges. The inner padding comes after the click modifiers, so the whole highlighted area
    // takes clicks.
    Row(
        Modifier.fillMaxWidth()
            .height(32.dp)
            .padding(horizontal = 4.dp)
            .background(bg, OneBShapes.M)
            .onSecondaryClick(onContextMenu)
            .fluentClickable(src, onClick = onClick)
            .padding(start = 4.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Account accent stripe.
        Box(Modifier.width(6.dp), contentAlignment = Alignment.Center) {
            // The 6dp box stays in place even without a stripe, so the other columns don't shift
            // between rows.
            if (showStrip) Box(Modifier.width(3.dp).height(16.dp).background(accountColor, OneBShapes.S))
        }
        // Attachment — own column so it never overlaps the sender.
        Box(Modifier.width(colAttach), contentAlignment = Alignment.CenterStart) {
            // Passing null as the second argument leaves the icon without a label of its own.
            if (c.hasAttachments) OneBIcon(FluentIcons.attach, null, size = 14.dp, tint = colors.text3)
        }
        // Sender — the responsive column.
        OneBText(sender, Modifier.weight(1.1f), if (unread) strong else body, colors.text, maxLines = 1)
        // Subject — latest message's subject, or the conversation's when blank.
        val subj = c.latest.subject.ifBlank { c.subject }
        // Unread subjects get the accent colour as well as the bold weight; read subjects fall
        // back to the dimmer text2.
        OneBText(subj, Modifier.weight(2.6f), if (unread) strong else body, if (unread) colors.accentText else colors.text2, maxLines = 1)
        // Account cell: colored dot + name.
        Row(Modifier.width(colAccount), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(7.dp).background(accountColor, CircleShape))
            Spacer(Modifier.width(6.dp))
            // The name has no width of its own and takes what is left of the fixed account column
            // after the dot and spacer.
            OneBText(accountName, style = typo.caption, color = colors.text3, maxLines = 1)
        }
        // Received — right-aligned within its fixed column.
        Box(Modifier.width(colReceived), contentAlignment = Alignment.CenterEnd) {
            // The text arrives already formatted; the row only sets its weight, semibold when
            // unread.
            OneBText(
                received,
                style = typo.caption.copy(fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal),
                color = colors.text3, maxLines = 1,
            )
        }
        // Flag — its own column.
        Box(Modifier.width(colFlag), contentAlignment = Alignment.Center) {
            // The flag cell keeps its width when empty, like the attachment cell.
            if (c.flagged) OneBIcon(FluentIcons.flagFilled, null, size = 14.dp, tint = colors.flag)
        }
    }
}
