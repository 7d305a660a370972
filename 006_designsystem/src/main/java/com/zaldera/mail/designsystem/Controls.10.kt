package com.zaldera.mail.designsystem

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope

// Private drawing and text helpers that the control composables use for their dividers,
// key outlines and avatar initials.
private fun DrawScope.drawDropdownDivider(colors: OneBColors) {
    val x1 = 3f * density
    val x2 = size.width - 3f * density
    // Centring the 1dp stroke half a dp up keeps it wholly inside the bottom edge.
    val y = size.height - density / 2
    drawLine(
        color = colors.strokeInputBottom,
        start = Offset(x1, y),
        end = Offset(x2, y),
        strokeWidth = density,
    )
}

private fun initialLetterUpper(name: String): String {
    // first() throws on an empty name.
    return name.first().toString().uppercase()
}

private fun DrawScope.drawKbdStroke(colors: OneBColors) {
    val x1 = 2f * density
    val x2 = size.width - 2f * density
    // A 2dp stroke centred 1dp up fills exactly the bottom 2dp.
    val y = size.height - density
    drawLine(
        color = colors.stroke,
        start = Offset(x1, y),
        end = Offset(x2, y),
        strokeWidth = density * 2,
    )
}
