package com.zaldera.mail.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.icons.FluentIcons

// Body of a ribbon command: icon-only commands are square, labelled ones get horizontal padding.
@Composable
private fun oneBRibbonCommandContent(
    modifier: Modifier,
    enabled: Boolean,
    h: Dp,
    bg: Color,
    st: InteractionFractions,
    source: MutableInteractionSource,
    onClick: () -> Unit,
    label: String?,
    icon: ImageVector,
    tooltip: String,
    iconSize: Dp,
    iconTint: Color,
    colors: OneBColors,
    badge: (@Composable () -> Unit)?,
    chevron: Boolean,
) {
    // Padding comes after background and clickable, so the 10dp inset sits inside the tinted,
    // clickable area. Width is fixed to the height only for icon-only commands, which keeps them
    // square.
    Row(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.38f)
            .height(h)
            .let { if (label == null) it.width(h) else it }
            .background(bg, OneBShapes.control)
            .focusRing(st, OneBShapes.control)
            .fluentClickable(source = source, enabled = enabled, onClick = onClick)
            .let { if (label == null) it else it.padding(horizontal = 10.dp) },
        horizontalArrangement = if (label == null) Arrangement.Center else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon-only commands use the tooltip as the icon's description, so they still carry a
        // readable name.
        val localized = label ?: tooltip
        OneBIcon(icon, localized, tint = iconTint, size = iconSize)
        if (label != null) {
            Spacer(Modifier.width(8.dp))
            OneBText(label, style = OneBTheme.typography.body, color = colors.text, maxLines = 1)
        }
        if (badge != null) {
            Spacer(Modifier.width(8.dp))
            badge()
        }
        if (chevron) {
            Spacer(Modifier.width(6.dp))
            OneBIcon(FluentIcons.chevronDown, null, tint = colors.text3, size = 12.dp)
        }
    }
}

@Composable
private fun oneBSimplifiedRibbonItem(
    item: RibbonItem,
    compactLabels: Boolean,
) {
    RibbonItemContent(item, compactLabels)
}

// Overflow menu: commands that did not fit in the bar, then the caller's extra entries.
@Composable
private fun OneBMenuScope.oneBSimplifiedRibbonOverflow(
    items: List<RibbonItem>,
    overflowFrom: IntArray,
    moreMenu: @Composable OneBMenuScope.() -> Unit,
) {
    // overflowFrom[0] is the index of the first item that did not fit. A value at or past the end
    // lists nothing, and a negative value makes drop throw. Only commands are listed; other item
    // kinds are skipped.
    items.drop(overflowFrom[0]).filterIsInstance<RibbonItem.Command>().forEach { command ->
        OneBMenuItem(
            label = command.label,
            onClick = command.onClick,
            icon = command.icon,
            hint = command.hint,
            enabled = command.enabled,
        )
    }
    // The separator appears only if a command was listed above, so the caller's entries never
    // follow a stray divider.
    if (items.drop(overflowFrom[0]).any { it is RibbonItem.Command }) OneBMenuSeparator()
    moreMenu()
}
