/*
 * Places a popup menu inside the window. It picks a top-left for the menu's visible box from the
 * anchor kind and flips to the other side on overflow. It then clamps that point to an 8px window
 * inset and offsets it by the margin.
 */
package com.zaldera.mail.designsystem

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class MenuPositionProvider(
    private val anchor: MenuAnchor,
    private val marginPx: Int,
    private val gapPx: Int,
) : PopupPositionProvider {

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // popupContentSize includes the margins on both sides; subtract them for clamping math.
        val w = popupContentSize.width - 2 * marginPx
        val h = popupContentSize.height - 2 * marginPx
        var x: Int
        var y: Int
        when (val a = anchor) {
            is MenuAnchor.AtPoint -> {
                x = a.position.x
                y = a.position.y
            }
            is MenuAnchor.Below -> {
                x = if (a.alignEnd) anchorBounds.right - w else anchorBounds.left
                y = anchorBounds.bottom + gapPx
                // If the menu would cross the bottom inset, it opens above the anchor instead.
                if (y + h > windowSize.height - 8) y = anchorBounds.top - gapPx - h
            }
            MenuAnchor.Beside -> {
                x = anchorBounds.right - gapPx
                // Slight upward bias relative to the anchor's top edge.
                y = anchorBounds.top - (gapPx / 4).coerceAtLeast(1) * 4
                if (x + w > windowSize.width - 8) x = anchorBounds.left - w + gapPx
            }
        }
        // The upper bound is floored at 8, so a menu wider than the window pins to the left inset
        // and coerceIn never gets an empty range.
        x = x.coerceIn(8, (windowSize.width - w - 8).coerceAtLeast(8))
        y = y.coerceIn(8, (windowSize.height - h - 8).coerceAtLeast(8))
        // Subtracting the margin puts the visible box, not the padded popup, at x,y.
        return IntOffset(x - marginPx, y - marginPx)
    }
}
