package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberSource

/**
 * Full-width banner of icon, message and a trailing action slot.
 */
@Composable
private fun Notice(
    text: String,
    icon: ImageVector,
    tint: Color,
    bg: Color,
    action: @Composable () -> Unit,
) {
    val c = OneBTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .background(bg, OneBShapes.xl)
            .border(1.dp, tint.copy(alpha = 0.35f), OneBShapes.xl)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(icon, null, size = 20.dp, tint = tint)
        Spacer(Modifier.width(12.dp))
        // The weight lets the text fill the space between icon and action, so the action slot
        // always sits at the trailing edge.
        OneBText(text, Modifier.weight(1f), style = OneBTheme.typography.body, color = c.text)
        Spacer(Modifier.width(12.dp))
        action()
    }
}

// ----- small shared atoms ---------------------------------------------------------------------

@Composable
private fun Link(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val src = rememberSource()
    OneBText(
        text, modifier.fluentClickable(src, onClick = onClick),
        style = OneBTheme.typography.caption.copy(textDecoration = TextDecoration.Underline),
        color = OneBTheme.colors.accentText,
    )
}

@Composable
private fun SettingsActionRow(title: String, hint: String?, actionLabel: String, onAction: () -> Unit) {
    val c = OneBTheme.colors
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the title and hint only the width left after the action label, so long
        // text ellipsizes instead of pushing the label off the row.
        Column(Modifier.weight(1f)) {
            OneBText(title, style = OneBTheme.typography.body, color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null hint adds no second line, leaving the title alone in the row.
            if (hint != null) OneBText(hint, style = OneBTheme.typography.caption, color = c.textTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        val src = rememberSource()
        OneBText(actionLabel, Modifier.fluentClickable(src, onClick = onAction), color = c.accentText,
            style = OneBTheme.typography.caption.copy(fontWeight = FontWeight.SemiBold), maxLines = 1)
    }
}
