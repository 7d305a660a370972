/*
 * Lets the user resize an AWT window by dragging thin invisible strips along its edges and small
 * squares at its corners, each showing the matching resize cursor. OneBWindowResizeEdges fills the
 * available space and places eight Edge areas, each flagged with the sides it moves. When a drag
 * starts, each Edge records the window bounds and the on-screen pointer position. On every drag
 * event it recomputes the bounds from the total pointer offset since that start, clamped to the
 * window's minimum size. The offsets come from MouseInfo screen coordinates, so they stay measured
 * against the screen even while the window itself moves.
 */
package com.zaldera.mail.designsystem

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import java.awt.Cursor
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window

/**
 * Invisible draggable edges and corners that resize the window.
 */
@Composable
fun OneBWindowResizeEdges(window: Window) {
    // The corners come after the edges, so in this Box they draw on top and get pointer events
    // first where they overlap an edge strip.
    Box(Modifier.fillMaxSize()) {
        // left, right, top, bottom, corners
        Edge(window, Alignment.CenterStart, Modifier.fillMaxHeight().width(5.dp), Cursor.W_RESIZE_CURSOR, left = true)
        Edge(window, Alignment.CenterEnd, Modifier.fillMaxHeight().width(5.dp), Cursor.E_RESIZE_CURSOR, right = true)
        Edge(window, Alignment.TopCenter, Modifier.fillMaxWidth().height(4.dp), Cursor.N_RESIZE_CURSOR, top = true)
        Edge(window, Alignment.BottomCenter, Modifier.fillMaxWidth().height(5.dp), Cursor.S_RESIZE_CURSOR, bottom = true)
        // Corner squares set two flags, so both width and height follow the pointer at once.
        Edge(window, Alignment.TopStart, Modifier.size(8.dp), Cursor.NW_RESIZE_CURSOR, left = true, top = true)
        Edge(window, Alignment.TopEnd, Modifier.size(8.dp), Cursor.NE_RESIZE_CURSOR, top = true, right = true)
        Edge(window, Alignment.BottomStart, Modifier.size(8.dp), Cursor.SW_RESIZE_CURSOR, left = true, bottom = true)
        Edge(window, Alignment.BottomEnd, Modifier.size(8.dp), Cursor.SE_RESIZE_CURSOR, bottom = true, right = true)
    }
}

/**
 * Right and bottom only grow the size, while left and top also shift the origin so the opposite
 * side stays put.
 */
@Composable
private fun BoxScope.Edge(
    window: Window,
    align: Alignment,
    modifier: Modifier,
    cursor: Int,
    left: Boolean = false,
    right: Boolean = false,
    top: Boolean = false,
    bottom: Boolean = false,
) {
    Box(
        modifier
            .align(align)
            .pointerHoverIcon(PointerIcon(Cursor(cursor)))
            .pointerInput(Unit) {
                // Every drag event is measured from this snapshot rather than added step by step,
                // so small errors never pile up over a long drag.
                var start: Rectangle? = null
                // This stays null if MouseInfo reports no pointer, and the drag then does nothing.
                var startMouse: Point? = null
                // For the left edge with x 100, width 600, minimum width 400 and dx +250: the
                // width becomes max(350, 400) = 400 and x = 100 + 600 − 400 = 300, so the right
                // side stays at 700.
                detectDragGestures(
                    onDragStart = {
                        start = window.bounds
                        startMouse = MouseInfo.getPointerInfo()?.location
                    },
                    onDragEnd = { start = null },
                    onDrag = { change, _ ->
                        change.consume()
                        val s = start ?: return@detectDragGestures
                        val m0 = startMouse ?: return@detectDragGestures
                        val m = MouseInfo.getPointerInfo()?.location ?: return@detectDragGestures
                        val dx = m.x - m0.x
                        val dy = m.y - m0.y
                        var x = s.x
                        var y = s.y
                        var w = s.width
                        var h = s.height
                        val min = window.minimumSize
                        if (right) w = (s.width + dx).coerceAtLeast(min.width)
                        if (bottom) h = (s.height + dy).coerceAtLeast(min.height)
                        if (left) { w = (s.width - dx).coerceAtLeast(min.width); x = s.x + s.width - w }
                        if (top) { h = (s.height - dy).coerceAtLeast(min.height); y = s.y + s.height - h }
                        window.setBounds(x, y, w, h)
                    },
                )
            },
    )
}
