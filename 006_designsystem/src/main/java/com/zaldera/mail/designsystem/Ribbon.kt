package com.zaldera.mail.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Ribbon command button.
 * `on` = toggled-on (accentTint bg + accentText icon); `chevron` adds a dropdown affordance.
 */
@Composable
fun OneBRibbonCommand(
    icon: ImageVector,
    label: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    on: Boolean = false,
    chevron: Boolean = false,
    iconSize: Dp = 20.dp,
    tooltip: String? = null,
    hint: String? = null,
    badge: (@Composable () -> Unit)? = null,
) {
    val c = OneBTheme.colors
    val h = OneBTheme.density.commandHeight
    val src = rememberSource()
    val st  = rememberInteraction(src)
    // When on, the accent tint replaces the hover and press blend.
    val bg = when {
        on -> c.accentTint
        else -> blend(st, Color.Transparent, c.bgHover, c.bgPressed)
    }
    // An on command ignores hover; otherwise the colour moves from text2 toward accentText as
    // hover rises.
    val fg = if (on) c.accentText else lerp(c.text2, c.accentText, st.hover)
    OneBTooltip(tooltip, hint = hint) {
        // Ripple is off, so hover and press feedback come only from bg and fg, which read the same
        // interaction source. Clipping before background keeps the fill inside the md shape.
        // widthIn(min = h) keeps an icon-only command at least square.
        Box(
            modifier = modifier
                .height(h)
                .widthIn(min = h)
                .clip(OneBShapes.md)
                .background(bg)
                .oneBFocus()
                .clickable(
                    interactionSource = src,
                    indication = null,
                    enabled = enabled,
                    onClickLabel = label,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The badge is the first Box child, so the icon row is drawn over it.
            badge?.invoke()
            // This calls the private Row in this file, not the Compose layout Row. needsBadge only
            // records whether a badge was given.
            Row(
                icon = icon, label = label, fg = fg, iconSize = iconSize, chevron = chevron,
                c = c, needsBadge = badge != null,
            )
        }
    }
}

@Composable
private fun Row(
    icon: ImageVector,
    label: String?,
    fg: Color,
    iconSize: Dp,
    chevron: Boolean,
    c: OneBColors,
    needsBadge: Boolean,
) {
    // Fully qualified because the private Row above shadows the Compose name; an unqualified call
    // here would recurse into itself.
    androidx.compose.foundation.layout.Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The icon reuses the label as its description, so an unlabelled command's icon has none.
        Icon(icon, contentDescription = label, tint = fg, modifier = Modifier.size(iconSize))
        label?.let { Text(it, color = fg, style = OneBTypography.ribbonLabel) }
        if (chevron) {
            Icon(OneBIcons.ChevronDown, contentDescription = null,
                tint = if (needsBadge) c.accentText else c.text3,
                modifier = Modifier.size(14.dp))
        }
    }
}

/** 1dp × 24dp vertical separator between command groups. */
@Composable
fun OneBRibbonSeparator() {
    // Padding comes before width, so the separator takes 9dp across (4 + 1 + 4) with a 1dp line.
    Box(
        Modifier.padding(horizontal = 4.dp).width(1.dp).height(24.dp).background(OneBTheme.colors.stroke)
    )
}

/** Ribbon bar container: full width, fixed height, bgCard on the xl shape with a panel shadow. */
@Composable
fun OneBRibbonBar(modifier: Modifier = Modifier, classic: Boolean = false, content: @Composable RowScope.() -> Unit) {
    val c = OneBTheme.colors
    // Classic is a taller 104dp bar with content pinned to the top; otherwise the bar's height
    // comes from the theme and content is centred vertically.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(if (classic) 104.dp else OneBDimens.ribbonBarHeight)
            .panelShadow(c.isDark)
            .background(c.bgCard, OneBShapes.xl)
            .padding(start = if (classic) 4.dp else 8.dp, end = if (classic) 4.dp else 8.dp, top = if (classic) 4.dp else 0.dp),
        verticalAlignment = if (classic) Alignment.Top else Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        content = content,
    )
}
