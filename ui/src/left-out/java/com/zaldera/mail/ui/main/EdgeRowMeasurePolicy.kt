package com.zaldera.mail.ui.main

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Measure policy for a two-content row: the first content goes to the leading edge, the second
 * to the trailing edge, both centred vertically. The row takes the full available width.
 */
internal object EdgeRowMeasurePolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints
    ): MeasureResult {
        // Expects two content groups, each with at least one child. Only the first child of each
        // group is measured.
        val before = measurables[0]
        val after = measurables[1]
        // Measure the trailing (end) content first at natural width, then give the leading
        // content whatever width remains, so the trailing content is never squeezed.
        val loose = constraints.copy(minWidth = 0)
        val afterPlaceable = after.first().measure(loose)
        val spacing = 6.dp.roundToPx()
        // The leading content gets the room left after the trailing content and a 6dp gap, never
        // below zero. For example, at density 1: 300 - 80 - 6 = 214.
        val beforeMax = (constraints.maxWidth - afterPlaceable.width - spacing).coerceAtLeast(0)
        val beforePlaceable = before.first().measure(loose.copy(maxWidth = beforeMax))
        val height = maxOf(beforePlaceable.height, afterPlaceable.height)
        val width = constraints.maxWidth
        return layout(width, height) {
            beforePlaceable.place(0, (height - beforePlaceable.height) / 2)
            afterPlaceable.place(width - afterPlaceable.width, (height - afterPlaceable.height) / 2)
        }
    }
}
