/*
 * Draws two tab styles, a pivot tab with an optional icon and count badge and a ribbon tab, which
 * share a private modifier that paints an animated accent underline under the selected tab. Each
 * tab reads the theme colors, builds an interaction state from a remembered source, and stacks its
 * modifiers in a fixed order: underline, hover and press background, focus ring, click handling,
 * then inner padding. Selection drives both the underline and the bold label. Hover blends an
 * unselected label's color toward the main text color.
 */
package com.zaldera.mail.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun Modifier.activeUnderline(active: Boolean, inset: Dp, bottom: Dp): Modifier {
    val colors = OneBTheme.colors
    val m = OneBTheme.motion
    val grow = remember { Animatable(if (active) 1f else 0f) }
    LaunchedEffect(active) {
        // Resets to 0 on every change of active, so each newly selected tab replays the grow. A
        // deselected tab rests at 0 but draws nothing.
        grow.snapTo(0f)
        if (active) grow.animateTo(1f, tween(m.gentle, easing = OneBMotion.Decelerate))
    }
    return drawBehind {
        // Inactive tabs skip drawing entirely, so only the selected tab shows a line.
        if (!active) return@drawBehind
        val g = grow.value
        // The underline grows from 30% to the full inset width
        val w = (size.width - inset.toPx() * 2) * (0.3f + 0.7f * g)
        val h = 3.dp.toPx()
        // Centers the line horizontally. For example, a 100px-wide tab with a 10px inset has a
        // full width of 80: at g=0, w=24 and x=38; at g=1, w=80 and x=10.
        val x = (size.width - w) / 2
        // Measured up from the bottom edge. A negative bottom, as in the pivot tab, places the
        // line below the row's bounds, because drawBehind does not clip.
        val y = size.height - bottom.toPx() - h
        drawRoundRect(
            color = colors.accent.copy(alpha = 0.2f + 0.8f * g),
            topLeft = Offset(x, y),
            size = Size(w, h),
            cornerRadius = CornerRadius(2.dp.toPx()),
        )
    }
}

@Composable
fun OneBPivotTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    badge: Int = 0,
    icon: ImageVector? = null,
) {
    val c = OneBTheme.colors
    val src = rememberSource()
    val st = rememberInteraction(src)
    // Padding comes last, so the background, focus ring and click area span the whole tab
    // including its horizontal padding.
    Row(
        modifier
            .height(36.dp)
            .activeUnderline(selected, inset = 10.dp, bottom = (-4).dp)
            .background(
                st.blend(Color.Transparent, c.bgHover, c.bgPressed),
                OneBShapes.control,
            )
            .focusRing(st, OneBShapes.control)
            .fluentClickable(src, onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            OneBIcon(icon, null, size = 16.dp, tint = if (selected) c.accentText else c.text2)
            Spacer(Modifier.width(6.dp))
        }
        OneBText(
            label,
            style = OneBTheme.typography.body.copy(
                fontWeight = if (selected) OneBTheme.typography.strong else FontWeight.Normal,
            ),
            color = if (selected) c.text else lerp(c.text2, c.text, st.hover),
            maxLines = 1,
        )
        // The badge and its spacer appear only for positive counts, so zero or negative values
        // hide both.
        if (badge > 0) {
            Spacer(Modifier.width(6.dp))
            OneBBadge(count = badge)
        }
    }
}

@Composable
fun OneBRibbonTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    file: Boolean = false, // "File" tab uses accent text
) {
    val c = OneBTheme.colors
    val src = rememberSource()
    val st = rememberInteraction(src)
    Row(
        modifier
            .height(34.dp)
            .activeUnderline(selected, inset = 14.dp, bottom = 2.dp)
            .background(
                st.blend(Color.Transparent, c.bgHover, c.bgPressed),
                OneBShapes.control,
            )
            .focusRing(st, OneBShapes.control)
            .fluentClickable(src, onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBText(
            label,
            style = OneBTheme.typography.body.copy(
                fontWeight = if (selected) OneBTheme.typography.strong else FontWeight.Normal,
            ),
            color = when {
                // The file flag takes precedence over selection for the color only; a selected
                // file tab still gets the bold weight and the underline.
                file -> c.accentText
                selected -> c.text
                else -> lerp(c.text2, c.text, st.hover)
            },
            maxLines = 1,
        )
    }
}
