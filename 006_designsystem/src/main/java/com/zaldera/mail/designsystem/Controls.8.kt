package com.zaldera.mail.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Keyboard-key chrome — a compact pill-less square for shortcut keys ("⌘K", "J"). */
@Composable
fun OneBKbd(text: String, modifier: Modifier = Modifier, compact: Boolean = false) {
    // Both variants share the same background, border and shape; only padding, text style and
    // colour differ.
    val c = OneBTheme.colors
    // `compact` is the smaller, muted variant WITHOUT the raised bottom shadow.
    // Default is the larger, emphasised shortcut hint.
    Box(
        modifier = modifier
            .background(c.bgSubtle, OneBShapes.m)
            .border(1.dp, c.stroke, OneBShapes.m)
            .then(
                if (compact) Modifier.padding(horizontal = 5.dp, vertical = 2.dp)
                else Modifier.drawBehind {
                    // Padding comes after drawBehind, so the 1dp strip is drawn across the whole
                    // box width, not just the padded text area.
                    drawRoundRect(
                        color = c.strokeSubtle,
                        topLeft = Offset(0f, size.height - 1.dp.toPx()),
                        size = Size(size.width, 1.dp.toPx()),
                    )
                }.padding(horizontal = 6.dp, vertical = 1.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps a shortcut label on a single line.
        OneBText(
            text = text,
            style = OneBTheme.typography.captionSmall.copy(
                fontWeight = if (compact) FontWeight.Medium else OneBTheme.typography.strong,
                fontSize = if (compact) 12.sp else 16.sp,
            ),
            color = if (compact) c.text4 else c.text2,
            maxLines = 1,
        )
    }
}

/** 1dp divider line — horizontal by default, or a vertical rule. */
@Composable
fun OneBDivider(
    modifier: Modifier = Modifier,
    color: Color = OneBTheme.colors.strokeSubtle,
    vertical: Boolean = false,
) {
    Box(
        modifier = if (vertical) {
            // The caller's modifier comes first, so any size or padding it sets wraps the 1dp rule
            // instead of being replaced.
            modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(color)
        } else {
            modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(color)
        },
    )
}

/** Animate a color to a target over the standard motion duration. */
@Composable
fun animateFluentColor(target: Color, durationMs: Int = OneBTheme.motion.normal): Color {
    // Each recomposition returns the in-flight value, and a new target restarts the tween from the
    // current colour rather than jumping.
    return androidx.compose.animation.animateColorAsState(
        targetValue = target,
        animationSpec = androidx.compose.animation.core.tween(
            durationMillis = durationMs,
            easing = OneBMotion.easyEase,
        ),
        label = "color",
    ).value
}
