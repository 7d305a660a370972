package com.zaldera.mail.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Content of a big ribbon button: an icon above a label of up to two lines,
 *  used by [OneBRibbonBigButton]. */
@Composable
private fun oneBRibbonBigButtonContent(
    enabled: Boolean,
    maxWidth: Dp,
    st: InteractionFractions,
    colors: OneBColors,
    interaction: MutableInteractionSource,
    onClick: () -> Unit,
    icon: ImageVector,
    accent: Boolean,
    chevron: Boolean,
    label: String,
    textStyle: TextStyle,
) {
    // Modifier order matters: alpha comes first so dimming covers the background too, and the
    // background, focus ring and click area come before padding so they span the whole padded
    // button.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .alpha(if (enabled) 1f else .38f)
            .widthIn(min = 56.dp, max = maxWidth)
            .heightIn(min = 66.dp)
            .background(
                blend(st, Color.Transparent, colors.bgHover, colors.bgPressed),
                OneBShapes.control,
            )
            .focusRing(st, OneBShapes.control)
            .fluentClickable(interaction, enabled, onClick)
            .padding(start = 6.dp, end = 6.dp, top = 6.dp, bottom = 4.dp),
    ) {
        // Accent icons always use accentText; others blend from text2 toward accentText by
        // st.hover, so at 0.5 the tint is halfway between.
        OneBIcon(
            icon, null, size = 28.dp,
            tint = if (accent) colors.accentText else lerp(colors.text2, colors.accentText, st.hover),
        )
        Spacer(Modifier.height(4.dp))
        // The chevron is part of the label text, so it wraps with it within two lines.
        OneBText(if (chevron) "$label ▾" else label, maxLines = 2, style = textStyle, color = colors.text)
    }
}
