/*
 * Three Compose buttons that share one interaction pattern: each clickable area remembers a source
 * with rememberSource, derives an interaction state from it with rememberInteraction, and passes
 * both to focusRing and fluentClickable so the colours follow the same input. OneBButton picks its
 * fill, border and label colours from its style. OneBIconButton is a square, icon-only variant
 * with an "on" state. OneBSplitButton joins two accent segments that track their input separately.
 * Each clickable area is wrapped in OneBTooltip.
 */
package com.zaldera.mail.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zaldera.mail.designsystem.icons.FluentIcons

/**
 * OneB button. Standard has a 1dp border that strengthens on hover; Primary and Danger fill
 * with the accent or a red ramp; Ghost has no border and only fills on hover/press; Pill uses
 * the pill shape.
 */
@Composable
fun OneBButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: OneBButtonStyle = OneBButtonStyle.Standard,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    large: Boolean = false,
    contentColor: Color? = null,
    tooltip: String? = null,
    tooltipHint: String? = null,
) {
    val c = OneBTheme.colors
    // The same src must reach both rememberInteraction and fluentClickable; otherwise the hover
    // and press state would not follow clicks on this Row.
    val src = rememberSource()
    val st = rememberInteraction(src)
    val danger = style == OneBButtonStyle.Danger
    // Danger counts as primary, so it also gets a transparent border and the strong weight. The
    // colour branches below test Primary by itself, so Danger keeps its white label and icon.
    val primary = style == OneBButtonStyle.Primary || danger
    val ghost = style == OneBButtonStyle.Ghost
    val shape = if (style == OneBButtonStyle.Pill) OneBShapes.pill else OneBShapes.control

    // Each branch passes three colours to st.blend in the order rest, hover, pressed, matching the
    // accent, accentHover, accentPressed pattern.
    val bg = when {
        // Danger mirrors Primary but in a red ramp.
        danger -> if (c.isDark)
            st.blend(Color(0xFFD9483B), Color(0xFFE25548), Color(0xFFC63D31))
        else
            st.blend(Color(0xFFC42B1C), Color(0xFFAD2617), Color(0xFF962112))
        primary -> st.blend(c.accent, c.accentHover, c.accentPressed)
        ghost -> st.blend(Color.Transparent, c.bgHover, c.bgPressed)
        else -> st.blend(c.bgControl, c.bgHover, c.bgPressed)
    }
    // Only Standard and Pill show a border. lerp uses st.hover as a fraction: 0 gives stroke, 1
    // gives strokeStrong, and 0.5 gives the colour halfway between.
    val border = when {
        primary || ghost -> Color.Transparent
        else -> lerp(c.stroke, c.strokeStrong, st.hover)
    }
    // A caller's contentColor replaces both the label and the icon colour. Without it, Standard,
    // Ghost and Pill use text for the label but text2 for the icon.
    val fg = contentColor ?: when {
        danger -> Color.White
        style == OneBButtonStyle.Primary -> c.onAccent
        else -> c.text
    }
    val iconTint = contentColor ?: when {
        danger -> Color.White
        style == OneBButtonStyle.Primary -> c.onAccent
        else -> c.text2
    }

    OneBTooltip(tooltip, hint = tooltipHint) {
        // Order matters here. Clipping before background keeps the fill inside the shape. Padding
        // comes after fluentClickable, so the padded edge still takes clicks. The scale shrinks
        // the button as st.pressed rises, e.g. pressed 1 gives 1 - 0.015 = 0.985. A disabled
        // button is drawn at 0.38 alpha, and enabled is also passed to fluentClickable.
        Row(
            modifier = modifier
                .alpha(if (enabled) 1f else 0.38f)
                .scale(1f - 0.015f * st.pressed)
                .height(if (large) OneBDimens.buttonHeightLarge else OneBDimens.buttonHeight)
                .clip(shape)
                .background(bg, shape)
                .border(1.dp, border, shape)
                .focusRing(st, shape)
                .fluentClickable(src, enabled, onClick)
                .padding(horizontal = if (large) 20.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // The 8dp spacer is added only when an icon is present, so a text-only button stays
            // centred.
            if (icon != null) {
                OneBIcon(icon, null, size = 20.dp, tint = iconTint)
                Spacer(Modifier.width(8.dp))
            }
            OneBText(
                text = text,
                // Standard and filled buttons use the strong weight; Ghost and Pill stay normal.
                style = (if (large) OneBTheme.typography.bodyLarge
                    else OneBTheme.typography.body).copy(
                    fontWeight = if (style == OneBButtonStyle.Standard || primary)
                        OneBTheme.typography.strong else FontWeight.Normal
                ),
                color = fg,
                maxLines = 1,
            )
        }
    }
}

/**
 * When size is under 32dp the icon defaults to 18dp, otherwise 20dp, e.g. a 28dp button gets an
 * 18dp icon. The tooltip defaults to contentDescription.
 */
@Composable
fun OneBIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = OneBDimens.iconButton,
    iconSize: Dp = if (size < 32.dp) 18.dp else 20.dp,
    on: Boolean = false,
    enabled: Boolean = true,
    tint: Color = OneBTheme.colors.text2,
    hoverTint: Color = OneBTheme.colors.accentText,
    /** Hover/press fills, overridable by the caller. */
    hoverBackground: Color = OneBTheme.colors.bgHover,
    pressedBackground: Color = OneBTheme.colors.bgPressed,
    tooltip: String? = contentDescription,
    tooltipHint: String? = null,
    forceHover: Boolean = false,
) {
    val c = OneBTheme.colors
    val src = rememberSource()
    // forceHover is passed to rememberInteraction so a caller can ask for the hover state without
    // a real pointer.
    val st = rememberInteraction(src, forceHover = forceHover)
    // When on is true, the accentTint fill ignores hover and press, so a toggled button does not
    // change its background under the pointer.
    val bg = when {
        on -> c.accentTint
        else -> st.blend(Color.Transparent, hoverBackground, pressedBackground)
    }
    // When not on, the icon colour moves from tint toward hoverTint as st.hover rises from 0 to 1.
    val fg = if (on) c.accentText else lerp(tint, hoverTint, st.hover)
    OneBTooltip(tooltip, hint = tooltipHint) {
        Box(
            modifier = modifier
                .alpha(if (enabled) 1f else 0.38f)
                .size(size)
                .clip(OneBShapes.control)
                .background(bg, OneBShapes.control)
                .focusRing(st, OneBShapes.control)
                .fluentClickable(src, enabled, onClick),
            contentAlignment = Alignment.Center,
        ) {
            OneBIcon(icon, contentDescription, size = iconSize, tint = fg)
        }
    }
}

/**
 * Accent split button: a main segment that fires [onClick] and a trailing chevron segment that
 * fires [onMenu], separated by a 1dp divider. Each segment has its own hover/press state and
 * its own optional tooltip.
 */
@Composable
fun OneBSplitButton(
    text: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    onMenu: () -> Unit,
    modifier: Modifier = Modifier,
    tooltip: String? = null,
    tooltipHint: String? = null,
    menuTooltip: String? = null,
) {
    val c = OneBTheme.colors
    val dark = c.isDark
    // The shadow is applied before the clip, and the clip on the outer Row rounds only the outer
    // corners of the pair. The fixed 36dp height is what the segments fill with fillMaxHeight.
    Row(
        modifier = modifier
            .height(36.dp)
            .panelShadow(dark, 6.dp)
            .clip(OneBShapes.control),
        verticalAlignment = Alignment.Top,
    ) {
        // The main segment has its own source, so hovering or pressing it does not highlight the
        // chevron segment.
        val mainSrc = rememberSource()
        val mainSt = rememberInteraction(mainSrc)
        OneBTooltip(tooltip, hint = tooltipHint) {
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .background(mainSt.blend(c.accent, c.accentHover, c.accentPressed))
                    .focusRing(mainSt)
                    .fluentClickable(mainSrc, onClick = onClick)
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (icon != null) {
                    OneBIcon(icon, null, tint = c.onAccent)
                    Spacer(Modifier.width(8.dp))
                }
                OneBText(text, style = OneBTheme.typography.bodyStrong, color = c.onAccent, maxLines = 1)
            }
        }
        // Divider: a translucent white line over the accent fill.
        Box(Modifier.width(1.dp).fillMaxHeight().background(c.accent).background(Color.White.copy(alpha = 0.28f)))
        // The chevron segment likewise has a separate source, which keeps its hover and press fill
        // apart from the main segment's.
        val menuSrc = rememberSource()
        val menuSt = rememberInteraction(menuSrc)
        // The menu segment's tooltip takes no hint; only the main segment's tooltip receives
        // tooltipHint.
        OneBTooltip(menuTooltip) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .background(menuSt.blend(c.accent, c.accentHover, c.accentPressed))
                    .focusRing(menuSt)
                    .fluentClickable(menuSrc, onClick = onMenu)
                    .padding(horizontal = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The chevron is drawn at a fixed 12dp in onAccent, smaller than the label icon,
                // and with 9dp side padding it keeps the menu segment narrow.
                OneBIcon(FluentIcons.chevronDown, null, size = 12.dp, tint = c.onAccent)
            }
        }
    }
}
