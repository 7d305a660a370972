package com.zaldera.mail.designsystem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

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
    SubcomposeLayout(
        modifier = Modifier.weight(1f).fillMaxHeight(),
        measurePolicy = remember<SubcomposeMeasureScope.(Constraints) -> MeasureResult>(
            trailing, compactLabels, showMore, moreTooltip, items, overflowFrom, moreMenu,
        ) {
                { c: Constraints ->
                    val loose = Constraints(maxHeight = c.maxHeight)
                    val gap = 4.dp.roundToPx()
                    // Measure the trailing items, the More button and the command items,
                    // in that order, for the overflow pass.
                    val tp = trailing.mapIndexed { i, itm ->
                        subcompose("t$i") { RibbonItemContent(item = itm, compactLabels = compactLabels) }
                            .map { it.measure(loose) }
                    }
                    // Every trailing item adds one gap, including the last one.
                    val trailingW = tp.sumOf { row -> row.sumOf { it.width } + gap }
                    val moreP = if (!showMore) {
                        emptyList<Placeable>()
                    } else {
                        // The More slot receives the array itself, because the count is only
                        // written further down in this same pass.
                        subcompose(RibbonSlot.MORE) { moreButtonContent(moreTooltip, menuOpen, items, overflowFrom, moreMenu) }
                            .map { it.measure(loose) }
                    }
                    // A hidden More button reserves no width and no gap.
                    val moreW = if (moreP.isEmpty()) 0 else moreP.sumOf { it.width } + gap
                    val ip = items.mapIndexed { i, itm ->
                        subcompose("i$i") { RibbonItemContent(item = itm, compactLabels = compactLabels) }
                            .map { it.measure(loose) }
                    }
                    // Keep the prefix of items that fits, then drop any trailing separator so
                    // groups don't dangle at the boundary.
                    val avail = c.maxWidth - trailingW - moreW
                    var used = 0
                    var count = 0
                    for ((i, row) in ip.withIndex()) {
                        val w = row.sumOf { it.width } + gap
                        // Stops at the first item that does not fit, so a narrower item further on
                        // is never pulled forward. With avail 100 and widths plus gap of 40, 40
                        // and 30, the count is 2, since 80 + 30 exceeds 100.
                        if (used + w > avail) break
                        used += w; count = i + 1
                    }
                    // Trailing separators are dropped after the fit, so fewer items may be kept
                    // than fit. If every kept item is a separator, the count falls to 0.
                    while (count > 0 && items[count - 1] is RibbonItem.Separator) count--
                    overflowFrom[0] = count
                    // Always takes the full width and height given, however many items fit.
                    layout(c.maxWidth, c.maxHeight) { placeRibbonItems(count, ip, moreP, c, trailingW, tp, gap, this) }
                }
        },
    )
}

/** The menu content of a ribbon command. */
@Composable
private fun commandMenuContent(item: RibbonItem.Command, menuScope: OneBMenuScope) {
    with(item) { menuScope.menu() }
}

/** Draw the 1dp group-boundary separator except on the leading item. */
private fun DrawScope.drawGroupSeparator(first: Boolean, colors: OneBColors) {
    // Insets the line by 6dp at the top and 8dp at the bottom. At a 40dp height it runs from 6dp
    // to 32dp.
    if (!first) drawLine(colors.strokeSubtle, Offset(0f, 6.dp.toPx()), Offset(0f, size.height - 8.dp.toPx()), strokeWidth = 1.dp.toPx())
}
