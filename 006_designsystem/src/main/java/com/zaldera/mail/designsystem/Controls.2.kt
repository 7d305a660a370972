package com.zaldera.mail.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.icons.FluentIcons

/** Checkbox: an 18dp boxed square. The hit area is the square itself; the fill and border
 * fade to the accent colour as it gets checked. */
@Composable fun OneBCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = OneBTheme.colors
    // The same source goes to fluentClickable, so the focus ring reflects this box's own
    // interactions.
    val interactionSource = rememberSource()
    val state = rememberInteraction(interactionSource)
    // The single fill fraction drives both the background and border colours, so they fade
    // together. The checkmark itself appears and disappears at once.
    val fill = animateFraction(checked, OneBTheme.motion.fast, label = "check")
    Box(
        modifier
            .size(18.dp)
                .background(lerp(Color.Transparent, colors.accent, fill), OneBShapes.m)
            .border(1.dp, lerp(colors.strokeInputBottom, colors.accent, fill), OneBShapes.m)
            .focusRing(state)
                .fluentClickable(interactionSource, onClick = { onCheckedChange(!checked) }),
        contentAlignment = Alignment.Center,
    ) { if (checked) OneBIcon(FluentIcons.checkmark, null, size = 13.dp, tint = Color.White) }
}

/** RadioButton: 16dp circle with an accent dot when [selected]; the dot scales in. */
@Composable fun OneBRadio(selected: Boolean, modifier: Modifier = Modifier) {
    val colors = OneBTheme.colors
    // Only the dot animates; the border colour switches immediately.
    val dot = animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = tween(OneBTheme.motion.gentle, easing = OneBMotion.decelerate),
        label = "radio",
    )
    // The dot stays composed while its scale is above zero, so after deselection it shrinks out
    // and is removed only once it reaches zero.
    Box(
        modifier.size(16.dp)
            .border(1.dp, if (selected) colors.accent else colors.strokeInputBottom, CircleShape),
        contentAlignment = Alignment.Center,
    ) { if (dot.value > 0f) Box(Modifier.size(8.dp).scale(dot.value).background(colors.accent, CircleShape)) }
}
