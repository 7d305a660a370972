package com.zaldera.mail.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.InteractionFractions
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.blend
import com.zaldera.mail.designsystem.fluentClickable

@Composable
private fun railButtonContent(
    active: Boolean,
    colors: OneBColors,
    soon: Boolean,
    st: InteractionFractions,
    source: MutableInteractionSource,
    onClick: () -> Unit,
    icon: ImageVector,
    label: String,
) { 
                // The accent bar is offset 4dp left of this 44dp box and is 3dp wide, so it spans
                // -4dp to -1dp and sits just outside the button. This relies on Box not clipping
                // its children.
                Box(Modifier.size(44.dp)) {
                    // Accent bar marks the active item
                    if (active) Box(Modifier.align(Alignment.CenterStart).offset(x = (-4).dp).width(3.dp).height(20.dp).background(colors.accent, OneBShapes.S))
                    // Alpha comes before background and click, so "soon" items dim both the hover
                    // fill and the icon to 42% but stay clickable.
                    Box(Modifier.fillMaxSize().alpha(if (soon) 0.42f else 1f)
                        .background(blend(st, Color.Transparent, colors.bgHover, colors.bgPressed), OneBShapes.L)
                        .fluentClickable(source) { onClick() }, contentAlignment = Alignment.Center) {
                        // The active tint ignores hover. An inactive tint moves from text3 toward
                        // text2 as hover rises, and press has no effect on it.
                        OneBIcon(icon, label, size = 24.dp,
                            tint = if (active) colors.accentText else lerp(colors.text3, colors.text2, st.hover))
                    }
                }
}
