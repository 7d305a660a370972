package com.zaldera.mail.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBChevron
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.blend
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource

/** A small label chip with an icon and a single line of text. */
@Composable
fun RowChipView(chip: RowChip) {
    val colors = OneBTheme.colors
    // The when has no else branch, so adding a tone will not compile until it is given a
    // background and foreground pair here.
    val (bg, fg) = when (chip.tone) {
        RowChip.Tone.ACCENT -> colors.accentTint to colors.accentText
        RowChip.Tone.DUE -> colors.warningTint to colors.warning
        RowChip.Tone.SOFT -> colors.bgPressed to colors.text2
        RowChip.Tone.AUTO -> colors.bgPressed to colors.text3
        RowChip.Tone.TYPE -> colors.bgPressed to colors.text2
    }
    // A TYPE chip draws its icon in the muted text color instead of the chip's foreground.
    val glyph = if (chip.tone == RowChip.Tone.TYPE) colors.text3 else fg
    Row(
        modifier = Modifier
            .background(bg, OneBShapes.pill)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description of its own because the chip's text sits beside it.
        OneBIcon(chip.icon, null, size = 12.dp, tint = glyph)
        Spacer(Modifier.width(4.dp))
        OneBText(
            chip.text,
            style = OneBTheme.typography.captionSmall.copy(
                // Auto labels use a medium weight, the others the theme's strong weight.
                fontWeight = if (chip.tone == RowChip.Tone.AUTO) FontWeight.Medium else OneBTheme.typography.strong,
            ),
            color = fg,
            maxLines = 1,
        )
    }
}

/** The expand/collapse toggle for a thread. When not [visible] it keeps its
 *  slot but is fully transparent and not clickable. */
@Composable
private fun ThreadChevron(
    visible: Boolean,
    open: Boolean,
    onToggle: () -> Unit,
) {
    val colors = OneBTheme.colors
    val source = rememberSource()
    // This source is also passed to fluentClickable below, so presses and hovers on the toggle
    // drive both the background blend and the chevron tint.
    val interaction = rememberInteraction(source)
    val bg = interaction.blend(Color.Transparent, colors.bgPressed)
    // The 20dp box is always laid out, even when hidden, so rows with and without a toggle line
    // up.
    Box(
        modifier = Modifier
            .padding(start = 2.dp)
            .size(20.dp)
            .alpha(if (visible) 1f else 0f)
            .background(bg, OneBShapes.m)
            .let {
                // Click handling is attached only when visible, so a transparent toggle never
                // takes taps.
                if (visible) it.fluentClickable(
                    source = source,
                    onClick = onToggle,
                ) else it
            },
        contentAlignment = Alignment.Center,
    ) {
        if (visible) {
            // The tint moves from text3 toward text as the hover fraction goes from 0 to 1.
            OneBChevron(
                expanded = open,
                size = 12.dp,
                tint = lerp(colors.text3, colors.text, interaction.hover),
                animate = true,
            )
        }
    }
}
