package com.zaldera.mail.designsystem

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp

/** Hand-rolled 40x20dp toggle with a sliding thumb. */
@Composable
fun OneBSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = OneBTheme.colors
    val m = OneBTheme.motion
    // The same source goes to fluentClickable, so st.hovered and the focus ring follow this
    // control's own input.
    val source = rememberSource()
    val st = rememberInteraction(source)
    val on = animateFraction(checked, m.normal, "switch")
    // pos runs 0 to 1, moving the thumb from 4dp to 24dp. A 12dp thumb then ends 4dp short of the
    // 40dp track's right edge, and a 14dp thumb is pulled back 1dp so its centre stays at 10dp or
    // 30dp.
    val pos by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = tween(m.gentle, easing = OneBMotion.decelerate),
        label = "thumb",
    )
    // Stretch 12→14 on hover.
    val thumb by animateDpAsState(
        targetValue = if (st.hovered) 14.dp else 12.dp,
        animationSpec = tween(m.fast),
        label = "thumbSize",
    )
    // Keyed on checked so the callback always sends the opposite of the current value instead of a
    // stale one.
    val onToggle = remember(onCheckedChange, checked) { { onCheckedChange(!checked) } }
    Box(
        modifier = modifier
            .size(40.dp, 20.dp)
            .background(lerp(c.bgControl, c.accent, on), OneBShapes.pill)
            .border(1.dp, lerp(c.strokeInputBottom, c.accent, on), OneBShapes.pill)
            .focusRing(st, OneBShapes.pill)
            .fluentClickable(source, enabled, onToggle),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Keep the thumb centred on its track position while its size grows.
        Box(
            Modifier
                .offset(x = 4.dp + 20.dp * pos - (thumb - 12.dp) / 2)
                .size(thumb)
                .background(lerp(c.text2, Color.White, on), CircleShape)
        )
    }
}
