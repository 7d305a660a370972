package com.zaldera.mail.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.comparisons.maxOf

@Composable
fun OneBRibbonBigButton(
    icon: ImageVector, label: String, onClick: () -> Unit,
    enabled: Boolean = true, accent: Boolean = false,
    chevron: Boolean = false, tooltip: String? = null,
    hint: String? = null,
) {
    val colors = OneBTheme.colors
    val source = rememberSource()
    val st = rememberInteraction(source)
    val density = LocalDensity.current
    val textStyle = OneBTheme.typography.caption.copy(
        textAlign = TextAlign.Center, lineHeight = 16.sp,
    )
    val measurer = rememberTextMeasurer()
    
    // Width of the widest single word, so the label only wraps between words.
    val longestWordDp = remember(label, textStyle, density) {
        // split always returns at least one element, so an empty label is measured as one empty
        // word and maxOf never throws.
        label.split(' ').maxOf { word ->
            val result = measurer.measure(text = word, style = textStyle)
            with(density) { result.size.width.toDp() }
        }
    }
    
    // The width never drops below 86dp; a wider word gets 13dp of extra room, so a 90dp word gives
    // 103. This is passed on as a plain dp number.
    val maxWidth = maxOf(86.dp, longestWordDp + 13.dp).value

    OneBTooltip(text = tooltip, hint = hint) {
        oneBRibbonBigButtonLambda1(
            enabled = enabled,
            maxWidth = maxWidth,
            st = st,
            colors = colors,
            source = source,
            onClick = onClick,
            icon = icon,
            accent = accent,
            chevron = chevron,
            label = label,
            textStyle = textStyle
        )
    }
}

/**
 * Left-aligned column with a 1dp gap between items, shifted down 2dp.
 */
@Composable
fun OneBRibbonStack(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.padding(top = 2.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
