package com.zaldera.mail.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Circular avatar showing the initials of a name; the text size steps up with the avatar size.
@Composable
fun OneBAvatar(
    name: String,
    size: Dp,
    modifier: Modifier = Modifier,
    colorsOverride: Pair<Color, Color>? = null,
) {
    // An override replaces the theme colours; the pair is read as background, then foreground.
    val (bg, fg) = colorsOverride ?: OneBTheme.colors.avatar(name)
    // Branches are checked in order, so thresholds must stay ascending; a 30.dp avatar gets 12sp,
    // and anything above 44.dp gets 16sp.
    val fontSizeSp = when {
        size <= 22.dp -> 9.5f
        size <= 24.dp -> 10f
        size <= 28.dp -> 11f
        size <= 32.dp -> 12f
        size <= 36.dp -> 13f
        size <= 40.dp -> 14f
        size <= 44.dp -> 15f
        else          -> 16f
    }
    Box(
        modifier = modifier
            .size(size)
            .background(bg, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // Line height equals the font size on a single line.
        OneBText(
            initialsOf(name),
            style = OneBTheme.typography.caption.copy(
                fontSize = fontSizeSp.sp,
                fontWeight = OneBTheme.typography.strong,
                letterSpacing = 0.2.sp,
                lineHeight = fontSizeSp.sp
            ),
            color = fg,
            maxLines = 1
        )
    }
}
