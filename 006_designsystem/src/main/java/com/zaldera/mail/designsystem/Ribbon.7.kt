package com.zaldera.mail.designsystem

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import com.zaldera.mail.designsystem.icons.FluentIcons
import kotlin.jvm.internal.Ref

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
        OneBRibbonCommand(FluentIcons.moreHorizontal, null, onClick = { menuOpen.value = true }, tooltip = moreTooltip)
        OneBMenu(menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            MoreMenuContent(items, overflowFrom, moreMenu, this)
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
    // A shared IntRef lets each placeRibbonGroup call move the same cursor, which starts at 0.
    val x = Ref.IntRef()
    for (i in 0 until count) placeRibbonGroup(x, c, gap, itemP[i])
    // Empty moreP means nothing overflowed, so no button is placed.
    if (moreP.isNotEmpty()) placeRibbonGroup(x, c, gap, moreP)
    // Trailing groups start so they end at the right edge; with maxWidth 400 and trailingW 120
    // they start at x = 280, whatever width the left items used.
    x.element = c.maxWidth - trailingW
    for (ps in trailingP) placeRibbonGroup(x, c, gap, ps)
}
