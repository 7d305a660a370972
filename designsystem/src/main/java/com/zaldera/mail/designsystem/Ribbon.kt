/*
 * Builds the ribbon toolbar controls: command buttons, big and small buttons, separators,
 * captioned groups, and a simplified single-row ribbon that sends items that don't fit into a More
 * menu. Each button follows the same pattern: it remembers an interaction source, turns it into
 * hover and pressed fractions, and blends its background and icon tint from theme colours by those
 * fractions. In the simplified ribbon, a SubcomposeLayout measures the trailing items, then the
 * More button, then the items, and keeps the prefix of items that fits. It writes the first cut
 * index into a one-element IntArray, and the More menu reads that index when its content composes.
 * Placement moves a shared IntRef cursor left to right and then jumps it so the trailing items sit
 * flush right.
 */
package com.zaldera.mail.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.designsystem.icons.FluentIcons
import kotlin.comparisons.maxOf
import kotlin.jvm.internal.Ref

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
    // A toggled-on command always shows the accent tint. Otherwise the background goes from
    // transparent toward the hover colour and then the pressed colour as the interaction fractions
    // rise.
    val bg = when {
        on -> c.accentTint
        else -> st.blend(Color.Transparent, c.bgHover, c.bgPressed)
    }
    // At hover fraction 0 the tint is text2 and at 1 it is accentText, with values in between
    // mixed linearly. Toggled-on commands skip the mix.
    val fg = if (on) c.accentText else lerp(c.text2, c.accentText, st.hover)
    OneBTooltip(tooltip, hint = hint) {
        // The tooltip is passed as a non-null string because the content uses it as the icon's
        // description when there is no label.
        oneBRibbonCommandContent(
            modifier, enabled, h, bg, st, src, onClick, label, icon, tooltip.orEmpty(),
            iconSize, fg, c, badge, chevron,
        )
    }
}

/** 1dp × 24dp vertical separator between command groups. */
@Composable
fun OneBRibbonSeparator() {
    // The 4dp padding comes before the width, so the slot is 9dp wide, while the background after
    // width(1.dp) paints only the 1dp centre line.
    Box(
        Modifier.padding(horizontal = 4.dp).width(1.dp).height(24.dp).background(OneBTheme.colors.stroke)
    )
}

/** Ribbon bar container: full width, fixed height, bgCard on the xl shape with a panel shadow. */
@Composable
fun OneBRibbonBar(modifier: Modifier = Modifier, classic: Boolean = false, content: @Composable RowScope.() -> Unit) {
    val c = OneBTheme.colors
    // Classic mode is a fixed 104dp with top-aligned content and 4dp insets. Otherwise the bar
    // uses the theme ribbon height with content centred vertically. The shadow is applied before
    // the background so it is drawn outside the rounded card.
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

@Composable
fun OneBSimplifiedRibbon(
    items: List<RibbonItem>,
    trailing: List<RibbonItem>,
    compactLabels: Boolean,
    moreTooltip: String,
    modifier: Modifier = Modifier,
    showMore: Boolean = true,
    moreMenu: @Composable OneBMenuScope.() -> Unit = {},
) {
    // Owned here so the More menu's open state survives every remeasure of the bar below.
    val menuOpen = remember { mutableStateOf(false) }
    // Index of the first item that goes to the overflow, written by the bar's measure pass.
    val overflowFrom = remember { intArrayOf(Int.MAX_VALUE) }
    // The starting value Int.MAX_VALUE makes drop() in the overflow menu return an empty list
    // until the first measure pass has written a real index.
    OneBRibbonBar(modifier = modifier) {
        ribbonBarContent(trailing, showMore, items, overflowFrom, compactLabels, moreTooltip, menuOpen, moreMenu)
    }
}

@Composable
private fun RibbonItemContent(item: RibbonItem, compactLabels: Boolean) {
    when (item) {
        is RibbonItem.Command -> {
            // Local to each command, so only commands with a menu use it. It also keeps the button
            // drawn as toggled on while its menu is open.
            var menuOpen by remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                OneBRibbonCommand(
                    icon = item.icon,
                    label = (if (!item.iconOnly && !(item.labelOptional && compactLabels)) item.label else null),
                    onClick = if (item.menu != null) {
                        {
                            menuOpen = !menuOpen
                        }
                    } else {
                        item.onClick
                    },
                    enabled = item.enabled,
                    on = item.on || menuOpen,
                    chevron = item.chevron,
                    tooltip = item.tooltip ?: item.label,
                    hint = item.hint,
                )
                // The Box anchors the dropdown to the button's top-start corner.
                if (item.menu != null) {
                    OneBMenu(
                        expanded = menuOpen,
                        onDismiss = { menuOpen = false },
                        minWidth = 200.dp,
                    ) { item.menu.invoke(this) }
                }
            }
        }

        is RibbonItem.Custom -> item.content()
        is RibbonItem.Separator -> OneBRibbonSeparator()
    }
}

// Lays out a row of content above a single-line, centred caption label.
@Composable
public fun OneBRibbonGroup(
    label: String,
    modifier: Modifier = Modifier,
    first: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = OneBTheme.colors
    // The column fills the bar's height. The row takes weight 1f, so the caption stays pinned at
    // the bottom and the content gets all the remaining height.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .drawBehind { drawGroupSeparator(first, colors) }
            .padding(horizontal = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            content()
        }
        OneBText(
            text = label,
            style = OneBTheme.typography.captionSmall.copy(textAlign = TextAlign.Center, lineHeight = 18.sp),
            color = colors.text3,
            modifier = Modifier.padding(bottom = 2.dp),
            maxLines = 1,
        )
    }
}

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
        label.split(' ').maxOf { word ->
            val result = measurer.measure(text = word, style = textStyle)
            with(density) { result.size.width.toDp() }
        }
    }
    
    // The width is the larger of 86dp and the widest word plus 13dp. For example, a 90dp word
    // gives 103dp, while a 60dp word gives 86dp. After the 12dp of side padding, the longest word
    // still fits on one line.
    val maxWidth = maxOf(86.dp, longestWordDp + 13.dp).value

    OneBTooltip(text = tooltip, hint = hint) {
        oneBRibbonBigButtonContent(
            enabled = enabled,
            maxWidth = maxWidth.dp,
            st = st,
            colors = colors,
            interaction = source,
            onClick = onClick,
            icon = icon,
            accent = accent,
            chevron = chevron,
            label = label,
            textStyle = textStyle
        )
    }
}

@Composable
fun OneBRibbonStack(content: @Composable ColumnScope.() -> Unit) {
    // Stacks small buttons vertically with 1dp between rows, offset 2dp from the top of the group.
    Column(
        modifier = Modifier.padding(top = 2.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

data class RibbonGroup(val label: String, val items: List<@Composable () -> Unit>, val flex: Boolean = false)
data class RibbonTab(val id: String, val label: String, val groups: List<RibbonGroup>)

@Composable
fun OneBRibbonLabelItem(label: String) {
    OneBText(label, Modifier, OneBTheme.typography.caption, OneBTheme.colors.text3, maxLines = 1)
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
    // Same interaction pattern as the command button, but with a fixed 24dp height, a 16dp icon
    // and caption text.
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
        OneBIcon(icon, null, size = 16.dp, tint = lerp(c.text2, c.accentText, st.hover))
        Spacer(Modifier.width(6.dp))
        OneBText(label, style = OneBTheme.typography.caption, color = c.text, maxLines = 1)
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
    // A null label makes the command square, and the tooltip becomes the icon's description.
    OneBRibbonCommand(icon, null, onClick, modifier, iconSize = iconSize, tooltip = tooltip)
}

/** Empty horizontal gap of width [w] and 1dp height. */
@Composable
fun OneBGap(w: Dp) { Spacer(Modifier.size(w, 1.dp)) }

// Places the items left to right from x, each centred vertically, then advances x by gap.
private fun androidx.compose.ui.layout.Placeable.PlacementScope.placeRibbonItems(
    x: kotlin.jvm.internal.Ref.IntRef, c: androidx.compose.ui.unit.Constraints, gap: Int,
    ps: List<androidx.compose.ui.layout.Placeable>,
) { for (p in ps) { p.place(x.element, (c.maxHeight - p.height) / 2); x.element += p.width }; x.element += gap }

/**
 * Each of these helpers only reads or writes the value of the MutableState it is given.
 */
private fun oneBSimplifiedRibbonMenuOpen(menuOpenState: MutableState<Boolean>): Boolean = menuOpenState.value

private fun setOneBSimplifiedRibbonMenuOpen(menuOpenState: MutableState<Boolean>, open: Boolean) {
    menuOpenState.value = open
}

private fun ribbonItemContentOpen(openState: MutableState<Boolean>): Boolean = openState.value

private fun setRibbonItemContentOpen(openState: MutableState<Boolean>, open: Boolean) {
    openState.value = open
}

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
    // Icon-only commands get width equal to height, making them square. Labelled commands instead
    // get 10dp of side padding after the clickable modifier, so that padding is part of the hit
    // area.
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
        // With a label, the label doubles as the icon's description; otherwise the tooltip does.
        val localized = label ?: tooltip
        OneBIcon(icon, localized, tint = iconTint, size = iconSize)
        if (label != null) {
            Spacer(Modifier.width(8.dp))
            OneBText(label, style = OneBTheme.typography.body, color = colors.text, maxLines = 1)
        }
        // The badge and the chevron each bring their own leading spacer, so an absent one leaves
        // no gap.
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
    // Delegates straight to RibbonItemContent with the same arguments.
    RibbonItemContent(item, compactLabels)
}

// Overflow menu: commands that did not fit in the bar, then the caller's extra entries.
@Composable
private fun OneBMenuScope.oneBSimplifiedRibbonOverflow(
    items: List<RibbonItem>,
    overflowFrom: IntArray,
    moreMenu: @Composable OneBMenuScope.() -> Unit,
) {
    // Only commands from the cut index onward appear; separators and custom items past the cut are
    // dropped. Each entry uses the command's onClick, so a command's own submenu is not shown
    // here.
    items.drop(overflowFrom[0]).filterIsInstance<RibbonItem.Command>().forEach { command ->
        OneBMenuItem(
            text = command.label,
            onClick = command.onClick,
            icon = command.icon,
            trailingText = command.hint,
            enabled = command.enabled,
        )
    }
    // The divider is added only when at least one command overflowed, so a menu holding only the
    // caller's entries has no leading separator.
    if (items.drop(overflowFrom[0]).any { it is RibbonItem.Command }) OneBMenuSeparator()
    moreMenu()
}

@Composable
private fun RibbonItemSlot(item: RibbonItem, compactLabels: Boolean) {
    RibbonItemContent(item, compactLabels)
}

@Composable
private fun RibbonMoreItem(
    moreTooltip: String,
    menuOpen: MutableState<Boolean>,
    items: List<RibbonItem>,
    overflowFrom: IntArray,
    moreMenu: @Composable OneBMenuScope.() -> Unit,
) {
    Box {
        // The button only opens the menu. Closing happens through the menu's dismiss callback, and
        // both write to the state owned by OneBSimplifiedRibbon.
        OneBRibbonCommand(FluentIcons.moreHorizontal, null, onClick = { menuOpen.value = true }, tooltip = moreTooltip)
        OneBMenu(menuOpen.value, onDismiss = { menuOpen.value = false }) {
            // The overflowFrom index read here is the one written by the latest measure pass.
            oneBSimplifiedRibbonOverflow(items, overflowFrom, moreMenu)
        }
    }
}

// Places the visible items and the overflow button from the left edge, then the trailing groups flush right.
private fun Placeable.PlacementScope.layoutRibbonItems(
    count: Int,
    itemP: List<List<Placeable>>,
    moreP: List<Placeable>,
    c: Constraints,
    trailingW: Int,
    trailingP: List<List<Placeable>>,
    gap: Int,
) {
    // A single cursor is shared by every placeRibbonItems call, so each group starts where the
    // previous one ended, plus the gap.
    val x = Ref.IntRef()
    // count never exceeds itemP.size because the measure loop sets it to at most the number of
    // measured items.
    for (i in 0 until count) placeRibbonItems(x, c, gap, itemP[i])
    if (moreP.isNotEmpty()) placeRibbonItems(x, c, gap, moreP)
    // The cursor jumps so the trailing groups, each followed by its gap, end exactly at the right
    // edge. The fit check reserved this width, so the trailing groups do not overlap the visible
    // items.
    x.element = c.maxWidth - trailingW
    for (ps in trailingP) placeRibbonItems(x, c, gap, ps)
}

// --- The ribbon bar (width-constrained overflow) ----------------------------------------

/** Internal keys for the ribbon bar's dynamic More button slot. */
private object RibbonSlot { const val MORE = "more" }

/**
 * The content of the horizontal ribbon bar: measures the trailing items, the optional More
 * button and the command items, keeps as many command items as fit the available width and
 * stores the index of the first overflowing item in `overflowFrom[0]`.
 */
@Composable
private fun RowScope.ribbonBarContent(
    trailing: List<RibbonItem>,
    showMore: Boolean,
    items: List<RibbonItem>,
    overflowFrom: IntArray,
    compactLabels: Boolean,
    moreTooltip: String,
    menuOpen: MutableState<Boolean>,
    moreMenu: @Composable OneBMenuScope.() -> Unit,
) {
    // weight(1f) lets the layout take the width the bar's Row has left, and maxWidth below is that
    // width.
    SubcomposeLayout(
        modifier = Modifier.weight(1f).fillMaxHeight(),
        measurePolicy = remember<SubcomposeMeasureScope.(Constraints) -> MeasureResult>(
            trailing, compactLabels, showMore, moreTooltip, items, overflowFrom, moreMenu,
        ) {
                { c: Constraints ->
                    val loose = Constraints(maxHeight = c.maxHeight)
                    // Each item's width is counted as its placeables plus one gap, matching
                    // placeRibbonItems, which adds the gap once after each item.
                    val gap = 4.dp.roundToPx()
                    // Measure the trailing items, the More button and the command items,
                    // in that order, for the overflow pass.
                    val tp = trailing.mapIndexed { i, itm ->
                        subcompose("t$i") { RibbonItemContent(item = itm, compactLabels = compactLabels) }
                            .map { it.measure(loose) }
                    }
                    // Every trailing group, including the last, adds a gap, because placement adds
                    // the gap after each group as well.
                    val trailingW = tp.sumOf { row -> row.sumOf { it.width } + gap }
                    // Subcomposed before the items so its width can be subtracted. Its menu reads
                    // overflowFrom only later, when the menu content composes.
                    val moreP = if (!showMore) {
                        emptyList<Placeable>()
                    } else {
                        subcompose(RibbonSlot.MORE) { RibbonMoreItem(moreTooltip, menuOpen, items, overflowFrom, moreMenu) }
                            .map { it.measure(loose) }
                    }
                    val moreW = if (moreP.isEmpty()) 0 else moreP.sumOf { it.width } + gap
                    // Each item gets a slot keyed by its index, so the same index reuses its
                    // composition across measure passes.
                    val ip = items.mapIndexed { i, itm ->
                        subcompose("i$i") { RibbonItemContent(item = itm, compactLabels = compactLabels) }
                            .map { it.measure(loose) }
                    }
                    // Keep the prefix of items that fits, then drop any trailing separator so
                    // groups don't dangle at the boundary.
                    val avail = c.maxWidth - trailingW - moreW
                    var used = 0
                    var count = 0
                    // The loop keeps only a prefix: it stops at the first item that doesn't fit,
                    // even if a later, narrower item would fit.
                    for ((i, row) in ip.withIndex()) {
                        val w = row.sumOf { it.width } + gap
                        if (used + w > avail) break
                        used += w; count = i + 1
                    }
                    // For example, with 444px available and item widths including gap of 100, 120,
                    // 150, a 9px separator and 160, the running total reaches 379 after four
                    // items. The fifth item would make 539, so count is 4. The fourth item is a
                    // separator, so count drops to 3, and the menu starts at index 3.
                    while (count > 0 && items[count - 1] is RibbonItem.Separator) count--
                    overflowFrom[0] = count
                    // The layout always takes the full incoming bounds, because placement centres
                    // items against maxHeight and right-aligns the trailing items against
                    // maxWidth.
                    layout(c.maxWidth, c.maxHeight) { layoutRibbonItems(count, ip, moreP, c, trailingW, tp, gap) }
                }
        },
    )
}

/** The menu content of a ribbon command. */
@Composable
private fun commandMenuContent(item: RibbonItem.Command, menuScope: OneBMenuScope) {
    // Runs the command's menu builder in the given scope; a command without a menu adds nothing.
    item.menu?.invoke(menuScope)
}

/** Draw the 1dp group-boundary separator except on the leading item. */
private fun DrawScope.drawGroupSeparator(first: Boolean, colors: OneBColors) {
    // The line runs from 6dp below the top to 8dp above the bottom at x = 0, leaving a gap at both
    // ends.
    if (!first) drawLine(colors.strokeSubtle, Offset(0f, 6.dp.toPx()), Offset(0f, size.height - 8.dp.toPx()), strokeWidth = 1.dp.toPx())
}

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
    // Disabled buttons keep their layout and are only faded to 0.38 alpha. Width stays between
    // 56dp and the caller's maximum, and height is at least 66dp.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .alpha(if (enabled) 1f else .38f)
            .widthIn(min = 56.dp, max = maxWidth)
            .heightIn(min = 66.dp)
            .background(
                st.blend(Color.Transparent, colors.bgHover, colors.bgPressed),
                OneBShapes.control,
            )
            .focusRing(st, OneBShapes.control)
            .fluentClickable(interaction, enabled, onClick)
            .padding(start = 6.dp, end = 6.dp, top = 6.dp, bottom = 4.dp),
    ) {
        OneBIcon(
            icon, null, size = 28.dp,
            tint = if (accent) colors.accentText else lerp(colors.text2, colors.accentText, st.hover),
        )
        Spacer(Modifier.height(4.dp))
        // The chevron glyph is appended to the label text rather than drawn as a separate icon,
        // and the label can wrap to two lines.
        OneBText(if (chevron) "$label ▾" else label, maxLines = 2, style = textStyle, color = colors.text)
    }
}
