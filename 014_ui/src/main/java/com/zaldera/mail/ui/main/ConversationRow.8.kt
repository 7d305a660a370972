package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

// Hover-swap and edge-row layouts, which place two composable slots side by side, and two small
// helpers that read the current values of state delegates used by the row.

@Composable
fun HoverSwap(
    hover: Float,
    normal: @Composable () -> Unit,
    actions: @Composable () -> Unit,
) {
    // Keyed on hover so a new hover value rebuilds the policy and remeasures. Without the key, the
    // old hover would stay captured.
    val measurePolicy = remember(hover) {
        MultiContentMeasurePolicy { measurables, constraints ->
            val n = measurables[0]
            val a = measurables[1]
            // With minWidth cleared, each slot reports its own width instead of being stretched to
            // the parent's minimum.
            val loose = constraints.copy(minWidth = 0)
            val np = n.firstOrNull()?.measure(loose)
            val ap = a.firstOrNull()?.measure(loose)
            val nw = np?.width ?: 0
            val aw = ap?.width ?: 0
            // Width grows from the normal slot's width toward the wider slot as hover goes from 0 to 1.
            val w = (nw + (maxOf(nw, aw) - nw) * hover.coerceIn(0f, 1f))
                .toInt().coerceAtMost(constraints.maxWidth)
            val h = maxOf(np?.height ?: 0, ap?.height ?: 0)
            // Both slots are right-aligned and vertically centred.
            layout(w, h) {
                np?.let { it.place(w - nw, (h - it.height) / 2) }
                // Example: nw=40, aw=100, hover=0.5 gives w=70, so the actions slot sits at x=-30
                // and starts left of the layout.
                ap?.let { it.place(w - aw, (h - it.height) / 2) }
            }
        }
    }
    Layout(listOf(normal, actions), measurePolicy = measurePolicy)
}

@Composable
fun EdgeRow(start: @Composable () -> Unit, end: @Composable () -> Unit) {
    // Start slot fills from the left edge, end slot is right-aligned.
    val measurePolicy = remember {
        MultiContentMeasurePolicy { measurables, constraints ->
            val start = measurables.getOrNull(0)?.firstOrNull()
            val end = measurables.getOrNull(1)?.firstOrNull()
            val maxW = constraints.maxWidth
            val maxH = constraints.maxHeight
            val endPlacement = end?.measure(
                constraints.copy(minWidth = 0, minHeight = 0),
            )
            // The end slot is measured first so the start slot gets only the width that is left.
            val startW = maxW - (endPlacement?.width ?: 0)
            val startPlacement = start?.measure(
                Constraints.fixed(startW.coerceAtLeast(0), maxH),
            )
            layout(maxW, maxH) {
                startPlacement?.place(0, 0)
                endPlacement?.place(
                    maxW - endPlacement.width,
                    0,
                )
            }
        }
    }
    Layout(
        contents = listOf(start, end),
        modifier = Modifier.fillMaxWidth(),
        measurePolicy = measurePolicy,
    )
}

// Reads the current value of the row's inset delegate.
private fun inset(insetDelegate: State<Dp>): Dp =
    insetDelegate.value

// Reads the current value of the row's gone delegate.
private fun gone(goneDelegate: State<Float>): Float =
    goneDelegate.value
