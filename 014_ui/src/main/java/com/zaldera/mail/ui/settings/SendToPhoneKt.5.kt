package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.focusRing
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.designsystem.icons.FluentIcons

@Composable
private fun Pill(modifier: Modifier, content: @Composable RowScope.() -> Unit) {
    val colors = OneBTheme.colors
    // Caller modifiers apply first. Padding comes after background and border, so the 12dp inset
    // sits inside the pill and content stays clear of the outline.
    Row(
        modifier = modifier
            .height(30.dp)
            .background(colors.bgSubtle, OneBShapes.pill)
            .border(1.dp, colors.strokeSubtle, OneBShapes.pill)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
private fun Warn(text: String) {
    val colors = OneBTheme.colors
    // The first padding sits outside the tint as spacing above the warning, and the second sits
    // inside it.
    Row(
        Modifier
            .padding(top = 14.dp)
            .widthIn(max = 420.dp)
            .background(colors.warningTint, OneBShapes.l)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Top alignment keeps the icon beside the first line when text wraps. The 1dp offset
        // nudges the icon down toward that line.
        OneBIcon(FluentIcons.warning, null, Modifier.padding(top = 1.dp), size = 16.dp, tint = colors.warning)
        Spacer(Modifier.width(8.dp))
        OneBText(text, style = OneBTheme.typography.caption.copy(fontSize = 12.sp), color = colors.text2)
    }
}

@Composable
private fun LinkText(text: String, modifier: Modifier, onClick: () -> Unit) {
    val c = OneBTheme.colors
    // One source feeds both the focus ring state and the click handler, so hover and focus track
    // the interactions that fire onClick.
    val source = rememberSource()
    val ist = rememberInteraction(source)
    // Padding comes after the focus ring and clickable, so it widens the hit area and the ring
    // encloses the padded text.
    OneBText(
        text,
        modifier = modifier
            .focusRing(ist, OneBShapes.m)
            .fluentClickable(source = source, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        style = OneBTheme.typography.caption.copy(
            fontSize = 12.sp,
            // Underline only while hovered; otherwise keep the caption's own decoration.
            textDecoration = if (ist.hovered) TextDecoration.Underline else null,
        ),
        color = c.accentText,
    )
}
