package com.zaldera.mail.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBChipStyle
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBChip
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.blend
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource

/** Section heading: strong small caption, text3 color, 8/6/8/4 padding. */
@Composable
private fun ColumnScope.SearchSection(text: String) {
    // The ColumnScope receiver means this heading can only be called inside a Column.
    OneBText(
        text,
        modifier = Modifier.padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 4.dp),
        style = OneBTheme.typography.captionSmall.copy(fontWeight = OneBTheme.typography.strong),
        color = OneBTheme.colors.text3,
    )
}

/**
 * 22dp filter chip built on [OneBChip]; the on state uses [OneBChipStyle.Accent],
 * the off state [OneBChipStyle.Neutral].
 */
@Composable
private fun FilterChip(
    text: String,
    icon: ImageVector,
    on: Boolean,
    onClick: () -> Unit,
) {
    // Wrapped in a Box so the whole chip toggles the filter on click.
    val interaction = rememberSource()
    Box(modifier = Modifier.fluentClickable(interaction, onClick = onClick)) {
        OneBChip(
            text = text,
            style = if (on) OneBChipStyle.Accent else OneBChipStyle.Neutral,
            leadingIcon = icon,
            height = 22.dp,
        )
    }
}

/**
 * A result row: 36dp tall, leading content, a title and an optional dimmer
 * subtitle after it.
 */
@Composable
private fun SearchItem(
    leading: @Composable () -> Unit,
    text: String,
    sub: String?,
    onClick: () -> Unit,
) {
    val c = OneBTheme.colors
    val interaction = rememberSource()
    // State is read from the same source that fluentClickable below receives, so the background
    // tracks hover and press on this row: transparent at rest, bgHover or bgPressed otherwise.
    val interactionState = rememberInteraction(interaction)
    // Background and click come before padding, so the hover fill and the tap target span the full
    // row, including the 10dp side insets.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(
                blend(interactionState, Color.Transparent, c.bgHover, c.bgPressed),
                OneBShapes.control,
            )
            .fluentClickable(interaction, onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Spacer(Modifier.width(10.dp))
        // Single-line text keeps the content inside the fixed 36dp row height.
        OneBText(text, style = OneBTheme.typography.body, color = c.text2, maxLines = 1)
        // A null subtitle drops its spacer as well, so there is no trailing 6dp gap.
        if (sub != null) {
            Spacer(Modifier.width(6.dp))
            OneBText(sub, style = OneBTheme.typography.body, color = c.text3, maxLines = 1)
        }
    }
}
