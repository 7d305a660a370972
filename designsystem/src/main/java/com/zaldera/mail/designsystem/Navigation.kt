package com.zaldera.mail.designsystem

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.designsystem.icons.FluentIcons

/** Smooth vertical expand/collapse with a fade. */
@Composable
fun OneBCollapsible(expanded: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val m = OneBTheme.motion
    // Alignment.Top keeps the content anchored at the top while it expands or clips. The exit fade
    // uses the normal duration, but the shrink uses gentle.
    AnimatedVisibility(
        visible = expanded,
        modifier = modifier,
        enter = expandVertically(tween(m.gentle, easing = OneBMotion.Decelerate), Alignment.Top) +
            fadeIn(tween(m.gentle, easing = OneBMotion.EasyEase)),
        exit = shrinkVertically(tween(m.gentle, easing = OneBMotion.Decelerate), Alignment.Top) +
            fadeOut(tween(m.normal, easing = OneBMotion.EasyEase)),
    ) { Column(Modifier.fillMaxWidth(), content = { content() }) }
}

/** Rotating disclosure chevron (down when expanded, right when not). */
@Composable
fun OneBChevron(expanded: Boolean, modifier: Modifier = Modifier, size: Dp = 12.dp, tint: Color = OneBTheme.colors.text3, openRight: Boolean = false) {
    // Both modes point down when expanded. ChevronRight turns from 0° to 90°, and ChevronDown
    // turns from -90° (pointing right) to 0°.
    val angle by animateFloatAsState(
        targetValue = if (openRight) (if (expanded) 90f else 0f) else (if (expanded) 0f else -90f),
        animationSpec = tween(OneBTheme.motion.gentle, easing = OneBMotion.Decelerate), label = "chevron",
    )
    OneBIcon(if (openRight) FluentIcons.chevronRight else FluentIcons.chevronDown, null, modifier.rotate(angle), size, tint)
}

/** A clickable section header row: a disclosure chevron followed by the caller's content, with hover/press feedback. */
@Composable
fun OneBSectionHeader(
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 34.dp,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = OneBTheme.colors
    val src = rememberSource()
    val st = rememberInteraction(src)
    val bg = st.blend(Color.Transparent, colors.bgHover, colors.bgPressed)
    Row(
        modifier
            .fillMaxWidth()
            .height(height)
            .background(bg, OneBShapes.control)
            .focusRing(st, OneBShapes.control)
            .fluentClickable(src, onClick = onToggle)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBChevron(expanded)
        Spacer(Modifier.width(6.dp))
        content()
    }
}

/** Account heading: a colored dot in a soft halo, then the name over the email. */
@Composable
fun RowScope.OneBAccountHeading(name: String, email: String, color: Color) {
    // A translucent halo of the account color behind a solid dot.
    Box(
        Modifier
            .size(12.dp)
            .background(color.copy(alpha = 0.22f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The 8dp dot inside the 12dp halo leaves a 2dp translucent ring.
        Box(Modifier.size(8.dp).background(color, CircleShape))
    }
    Spacer(Modifier.width(6.dp))
    // Weight 1 gives the text column the remaining width, so long names and emails truncate to one
    // line.
    Column(Modifier.weight(1f)) {
        OneBText(name, style = OneBTheme.typography.bodyStrong.copy(lineHeight = 19.sp), color = colors().text, maxLines = 1)
        OneBText(email, style = OneBTheme.typography.captionSmall.copy(lineHeight = 16.sp), color = colors().text3, maxLines = 1)
    }
}

/**
 * OneBAccountHeading reads colors through this helper because it keeps no local colors value.
 */
@Composable
private fun colors() = OneBTheme.colors

/**
 * A navigation row: optional icon, label (with an optional dim suffix), optional account dot and count.
 * The selected state fades in a card-colored plate with a drop shadow and an accent pip on the left edge.
 */
@Composable
fun OneBNavItem(
    label: String,
    icon: ImageVector?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    count: Int = 0,
    countMuted: Boolean = false,
    indent: Dp = 28.dp,
    height: Dp = OneBTheme.density.folderHeight,
    accountDot: Color? = null,
    labelColor: Color? = null, // overrides the computed label color
    iconTint: Color? = null,   // overrides the computed icon tint
    onSecondaryClick: ((Offset) -> Unit)? = null, // secondary (right) click, with the pointer position
    labelSuffix: String? = null, // a dim " · suffix" appended to the label
    endPadding: Dp = 10.dp, // room kept at the end, e.g. for a badge the caller draws over the row
) {
    val colors = OneBTheme.colors
    val motion = OneBTheme.motion
    val src = rememberSource()
    val st = rememberInteraction(src)
    val sel = animateFraction(selected, motion.fast, label = "navSel") // 0→1 selection fraction
    val pip = animateFloatAsState(if (selected) 1f else 0f, tween(motion.gentle, easing = OneBMotion.Decelerate), label = "pip")
    // A count only counts as strong when it is above zero and not muted. A strong count gives the
    // label strong weight and full text color, just like selection.
    val strongCount = count > 0 && !countMuted
    // Selected: the background moves to the card color, with a drop shadow underneath.
    val plate = lerp(st.blend(Color.Transparent, colors.bgHover, colors.bgPressed), colors.bgCard, sel)
    Row(
        modifier
            .fillMaxWidth()
            .height(height)
            .let { if (sel > 0.01f) it.panelShadow(colors.isDark, cornerRadius = 6.dp, alpha = sel) else it }
            .background(plate, OneBShapes.control)
            .focusRing(st, OneBShapes.control)
            .let { m -> if (onSecondaryClick != null) m.onSecondaryClick(onSecondaryClick) else m }
            .fluentClickable(src, onClick = onClick)
            // A rounded accent pip on the selected row's left edge.
            .drawBehind {
                if (pip.value > 0f) {
                    // The pip height runs from 20% to 100% of 18dp as it animates, so 3.6dp at 0,
                    // 10.8dp at 0.5 and 18dp at 1. The guard above stops a 3.6dp stub from being
                    // drawn at rest.
                    val h = 18.dp.toPx() * (0.2f + 0.8f * pip.value)
                    // The height follows pip on the gentle timing while the alpha follows sel on
                    // the fast timing, so the pip fades and grows on separate curves. It is
                    // vertically centred and sits 9dp in from the left edge.
                    drawRoundRect(
                        color = colors.accent.copy(alpha = sel), topLeft = Offset(9.dp.toPx(), (size.height - h) / 2f),
                        size = Size(3.dp.toPx(), h), cornerRadius = CornerRadius(2.dp.toPx()),
                    )
                }
            }
            .padding(start = indent, end = endPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unless overridden, the icon tint moves from text3 to the accent text as the row becomes selected.
        if (icon != null) { OneBIcon(icon, null, size = 20.dp, tint = iconTint ?: androidx.compose.ui.graphics.lerp(colors.text3, colors.accentText, sel)); Spacer(Modifier.width(12.dp)) }
        // Strong weight when selected or when there is an unmuted count; switches without animation.
        val labelWeight = when { selected || strongCount -> OneBTheme.typography.strong; else -> FontWeight.Normal }
        if (labelSuffix == null) {
            OneBText(label, Modifier.weight(1f), style = OneBTheme.typography.body.copy(fontWeight = labelWeight),
                color = labelColor ?: if (selected || strongCount) colors.text else lerp(colors.text2, colors.text, st.hover),
                maxLines = 1)
        } else {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // With fill = false the label takes only the width it needs. The unweighted
                // suffix, capped at 120dp, is measured first, so the label truncates before the
                // suffix does.
                OneBText(label, Modifier.weight(1f, fill = false), style = OneBTheme.typography.body.copy(fontWeight = labelWeight),
                    color = labelColor ?: if (selected || strongCount) colors.text else lerp(colors.text2, colors.text, st.hover), maxLines = 1)
                OneBText(" · $labelSuffix", Modifier.widthIn(max = 120.dp), style = OneBTheme.typography.body, color = colors.text3, maxLines = 1)
            }
        }
        if (accountDot != null) { Spacer(Modifier.width(10.dp)); Box(Modifier.size(6.dp).background(accountDot, CircleShape)) }
        // Zero or negative counts show nothing. A muted count uses normal weight and text3 instead
        // of the accent.
        if (count > 0) { Spacer(Modifier.width(10.dp)); OneBText(count.toString(), style = OneBTheme.typography.caption.copy(fontWeight = if (countMuted) FontWeight.Normal else OneBTheme.typography.strong), color = if (countMuted) colors.text3 else colors.accentText, maxLines = 1) }
    }
}
