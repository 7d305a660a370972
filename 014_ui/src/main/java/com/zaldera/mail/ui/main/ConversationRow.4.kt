package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.icons.FluentIcons

@Composable
private fun RowIcons(c: Conversation) {
    val colors = OneBTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Reset each time this block runs, so gaps depend only on which flags are currently set.
        // With only pinned and flagged, the pin gets 0.dp and the flag 4.dp.
        var first = true
        // The first icon shown gets no leading gap.
        fun gap(): Dp { val g = if (first) 0.dp else 4.dp; first = false; return g }
        // Icons always appear as attachment, pin, flag; with none set the Row is empty.
        if (c.hasAttachments) { Spacer(Modifier.width(gap())); OneBIcon(FluentIcons.attach, null, size = 18.dp, tint = colors.text3) }
        if (c.pinned)         { Spacer(Modifier.width(gap())); OneBIcon(FluentIcons.pinFilled, null, size = 18.dp, tint = colors.pin) }
        if (c.flagged)        { Spacer(Modifier.width(gap())); OneBIcon(FluentIcons.flagFilled, null, size = 18.dp, tint = colors.flag) }
    }
}

@Composable
private fun AccentTime(icon: ImageVector, text: String) {
    val colors = OneBTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        OneBIcon(icon, null, size = 14.dp, tint = colors.accentText)
        Spacer(Modifier.width(4.dp))
        OneBText(
            text,
            style = OneBTheme.typography.caption.copy(fontWeight = OneBTheme.typography.strong),
            color = colors.accentText,
            maxLines = 1,
        )
    }
}

@Composable
private fun TimeText(text: String, unread: Boolean) {
    val colors = OneBTheme.colors
    OneBText(
        text,
        modifier = Modifier.widthIn(min = 34.dp),
        style = OneBTheme.typography.caption.copy(
            fontWeight = if (unread) OneBTheme.typography.strong else FontWeight.Normal,
            textAlign = TextAlign.End,
        ),
        color = if (unread) colors.accentText else colors.text3,
        maxLines = 1,
    )
}
