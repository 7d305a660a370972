package com.zaldera.mail.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Multi-style chip: [OneBChipStyle.Account] accent-tinted account pill, [OneBChipStyle.Neutral],
 * [OneBChipStyle.Category], [OneBChipStyle.Outline] and [OneBChipStyle.Accent]. The default
 * height depends on the style.
 */
@Composable
fun OneBChip(
    text: String,
    modifier: Modifier = Modifier,
    style: OneBChipStyle = OneBChipStyle.Neutral,
    icon: ImageVector? = null,
    accent: Color = OneBTheme.colors.accent,
    height: Dp = when (style) {
        OneBChipStyle.Outline -> 20.dp
        OneBChipStyle.Accent -> 22.dp
        else -> 26.dp
    },
) {
    val t = OneBTheme.colors
    val (bg, stroke, fg) = when (style) {
        OneBChipStyle.Neutral -> Triple(t.bgSubtle, t.stroke, t.text2)
        // Background is a 10% blend from the card colour toward the accent, so the chip keeps the
        // account's hue without the full saturation; the border is the accent at 40% alpha.
        OneBChipStyle.Account -> Triple(lerp(t.bgCard, accent, 0.1f), accent.copy(alpha = 0.4f), t.text)
        OneBChipStyle.Category -> Triple(t.catBg, t.catStroke, t.catText)
        OneBChipStyle.Outline -> Triple(Color.Transparent, t.stroke, t.text3)
        OneBChipStyle.Accent -> Triple(t.accentTint, Color.Transparent, t.accentText)
    }
    // Outline and Accent are the compact pill styles, and take 8dp padding, a 12dp icon, a 4dp gap
    // and the smaller caption, against 10dp, 14dp, 5dp and the regular caption for the rest.
    val isPill = style == OneBChipStyle.Outline || style == OneBChipStyle.Accent
    val padH = if (isPill) 8.dp else 10.dp
    // Background and border come before padding, so they span the full chip while the padding only
    // insets the content.
    Row(
        modifier = modifier
            .height(height)
            .background(bg, OneBShapes.pill)
            .border(1.dp, stroke, OneBShapes.pill)
            .padding(horizontal = padH),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Account chips lead with a 7dp accent dot and a 6dp gap before the optional icon.
        if (style == OneBChipStyle.Account) {
            Box(Modifier.size(7.dp).background(accent, CircleShape))
            Spacer(Modifier.width(6.dp))
        }
        if (icon != null) {
            OneBIcon(icon, null, size = if (isPill) 12.dp else 14.dp, tint = if (style == OneBChipStyle.Accent) t.accentText else t.text3)
            Spacer(Modifier.width(if (isPill) 4.dp else 5.dp))
        }
        val textStyle = if (isPill) OneBTheme.typography.captionSmall else OneBTheme.typography.caption
        // One line only, so long text cannot grow the chip past its fixed height.
        OneBText(
            text = text,
            style = if (style == OneBChipStyle.Accent) textStyle.copy(fontWeight = OneBTheme.typography.strong) else textStyle,
            color = fg,
            maxLines = 1,
        )
    }
}

/** Up to two initials from a display name; parenthesised parts are ignored. */
fun initialsOf(name: String): String =
    name.replace(Regex("\\(.*?\\)"), "")
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() }
        .take(2)
        .joinToString("") { it.first().uppercase() }
