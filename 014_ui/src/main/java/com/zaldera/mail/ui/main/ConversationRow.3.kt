package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.draft_prefix
import org.jetbrains.compose.resources.stringResource

/** Single sender text, prefixed with a draft marker when the conversation has a draft. */
@Composable
private fun FromText(c: Conversation, sender: String, unread: Boolean, size: Int, modifier: Modifier) {
    val colors = OneBTheme.colors
    val type = OneBTheme.typography
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        val base = type.bodyLarge.copy(
            fontSize = size.sp,
            fontWeight = if (unread) type.strong else FontWeight.Normal,
        )
        if (c.hasDraft) {
            // The trailing space separates the marker from the sender, and the marker stays bold
            // even when the conversation is read.
            OneBText(stringResource(Res.string.draft_prefix) + " ", style = base.copy(fontWeight = type.strong), color = colors.danger, maxLines = 1)
        }
        OneBText(sender, style = base, color = colors.text, maxLines = 1)
    }
}

/**
 * Subject and preview side by side on one line. The subject is measured first and keeps the
 * bolder/accent unread treatment; the preview takes the width that is left and is dropped
 * when that room is too small.
 */
@Composable
private fun RowScope.SubjectPreview(c: Conversation, unread: Boolean, showPreview: Boolean) {
    val colors = OneBTheme.colors
    val type = OneBTheme.typography
    val preview = if (showPreview) c.latest.preview else ""
    Layout(
        modifier = Modifier.weight(1f),
        measurePolicy = remember(preview) {
            MeasurePolicy { measurables, constraints ->
                // Measure without a minimum width so the subject reports its own width and the
                // preview only gets the room left over.
                val unbounded = constraints.copy(minWidth = 0)
                val subject = measurables[0].measure(unbounded)
                val gap = 6.dp.roundToPx()
                // For example, with a 300 px maximum, a 200 px subject and a 6 px gap, the preview
                // gets 94 px. A subject that fills the row leaves 0, never a negative width.
                val previewSpace = (constraints.maxWidth - subject.width - gap).coerceAtLeast(0)
                // When the preview is dropped, the second child is never measured or placed.
                val previewPlaceable = if (preview.isBlank() || previewSpace < 8) {
                    null // too little room to read anything useful — omit rather than show an ellipsis stub
                } else {
                    measurables[1].measure(unbounded.copy(maxWidth = previewSpace))
                }
                // Both children centre vertically inside one shared height.
                val height = maxOf(subject.height, previewPlaceable?.height ?: 0)
                layout(constraints.maxWidth, height) {
                    // Integer division rounds the offset down, so a 15 px subject in a 20 px row
                    // sits at 2.
                    subject.place(0, (height - subject.height) / 2)
                    if (previewPlaceable != null) {
                        previewPlaceable.place(subject.width + gap, (height - previewPlaceable.height) / 2)
                    }
                }
            }
        },
        content = {
            val subject = c.latest.subject.ifBlank { c.subject }
            OneBText(
                subject,
                style = if (unread) type.body.copy(fontWeight = type.strong) else type.body,
                color = if (unread) colors.accentText else colors.text2,
                maxLines = 1,
            )
            OneBText(preview, style = type.body, color = colors.text3, maxLines = 1)
        },
    )
}
