package com.zaldera.mail.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lays out a row of content above a single-line, centred caption label.
@Composable
public fun OneBRibbonGroup(
    label: String,
    modifier: Modifier = Modifier,
    first: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Read here because drawBehind runs outside composition and cannot read the theme itself.
    val colors = OneBTheme.colors
    // drawBehind comes before padding, so it draws across the full width, including the 4dp side
    // padding.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .drawBehind { ribbonGroupDrawBehind(first, colors, this) }
            .padding(horizontal = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Weight 1f gives the row all height left after the label, keeping the caption pinned to
        // the bottom.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            content()
        }
        // One line keeps the caption height fixed.
        OneBText(
            text = label,
            style = OneBTheme.typography.captionSmall.copy(textAlign = TextAlign.Center, lineHeight = 18.sp),
            color = colors.text3,
            modifier = Modifier.padding(bottom = 2.dp),
            maxLines = 1,
        )
    }
}
