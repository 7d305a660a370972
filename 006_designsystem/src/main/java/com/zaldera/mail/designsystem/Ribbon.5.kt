package com.zaldera.mail.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.icons.FluentIcons

/**
 * flex is false unless set.
 */
data class RibbonGroup(val label: String, val items: List<@Composable () -> Unit>, val flex: Boolean = false)
data class RibbonTab(val id: String, val label: String, val groups: List<RibbonGroup>)

@Composable
fun OneBRibbonLabelItem(label: String) {
    OneBText(label, null, OneBTheme.typography.caption, OneBTheme.colors.text3, maxLines = 1)
}

@Composable
fun OneBRibbonLabeled(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, chevron: Boolean = false) {
    OneBRibbonCommand(
        icon, label, onClick, modifier,
        enabled = enabled, chevron = chevron,
    )
}

@Composable
fun OneBRibbonSmallButton(icon: ImageVector, label: String, onClick: () -> Unit, enabled: Boolean = true, chevron: Boolean = false) {
    val c = OneBTheme.colors
    val src = rememberSource()
    val st = rememberInteraction(src)
    Row(
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.38f)
            .height(24.dp)
            .background(st.blend(Color.Transparent, c.bgHover, c.bgPressed), OneBShapes.control)
            .focusRing(st)
            .fluentClickable(src, enabled, onClick)
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // st.hover is the lerp fraction for the icon tint, so 0 keeps text2, 1 gives accentText
        // and 0.5 lands halfway between them.
        OneBIcon(icon, null, size = 16.dp, tint = lerp(c.text2, c.accentText, st.hover))
        Spacer(Modifier.width(6.dp))
        OneBText(label, style = OneBTheme.typography.caption, color = c.text, maxLines = 1)
        // The chevron goes after the label with the same 6dp gap used between the icon and the
        // label.
        if (chevron) {
            Spacer(Modifier.width(6.dp))
            OneBIcon(FluentIcons.chevronDown, null, size = 12.dp, tint = c.text3)
        }
    }
}

@Composable
fun OneBRibbonIconCommand(
    icon: ImageVector, tooltip: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    iconSize: Dp = 16.dp,
) {
    // Passing a null label leaves the command as an icon alone, so the tooltip is its only visible
    // text.
    OneBRibbonCommand(icon, null, onClick, modifier, iconSize = iconSize, tooltip = tooltip)
}

/** Empty horizontal gap of width [w] and 1dp height. */
@Composable
fun OneBGap(w: Dp) { Spacer(Modifier.size(w, 1.dp)) }

// Places the items left to right from x, each centred vertically, then advances x by gap.
private fun androidx.compose.ui.layout.Placeable.PlacementScope.placeRibbonItems(
    x: kotlin.jvm.internal.Ref.IntRef, c: androidx.compose.ui.unit.Constraints, gap: Int,
    ps: List<androidx.compose.ui.layout.Placeable>,
) { for (p in ps) { place(p, x.element, (c.maxHeight - p.height) / 2); x.element += p.width }; x.element += gap }

/**
 * Reading the value here inside composition makes the caller recompose whenever the menu opens or
 * closes.
 */
private fun oneBSimplifiedRibbonMenuOpen(menuOpenState: MutableState<Boolean>): Boolean = menuOpenState.value

private fun setOneBSimplifiedRibbonMenuOpen(menuOpenState: MutableState<Boolean>, open: Boolean) {
    menuOpenState.value = open
}

private fun ribbonItemContentOpen(openState: MutableState<Boolean>): Boolean = openState.value

/**
 * Writing the value recomposes every reader of this state.
 */
private fun setRibbonItemContentOpen(openState: MutableState<Boolean>, open: Boolean) {
    openState.value = open
}
