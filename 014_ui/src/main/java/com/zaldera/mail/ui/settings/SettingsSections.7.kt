package com.zaldera.mail.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import com.zaldera.mail.core.api.ReadingPanePosition

@Composable
fun MiniPreview(dark: Boolean, system: Boolean = false, layout: ReadingPanePosition = ReadingPanePosition.RIGHT) {
    Canvas(Modifier.fillMaxSize()) {
        if (system) {
            // Follow-system preview: light half on the left, dark half on the right
            clipRect(right = size.width / 2) { drawMini(false, layout) }
            clipRect(left = size.width / 2) { drawMini(true, layout) }
        } else {
            drawMini(dark, layout)
        }
    }
}

private fun DrawScope.drawMini(dark: Boolean, layout: ReadingPanePosition) {
    val bg = if (dark) Color(0xFF1A1B1E) else Color(0xFFEEF1F5)
    val card = if (dark) Color(0xFF2A2B2F) else Color.White
    val line = if (dark) Color(0xFF46484E) else Color(0xFFD3DAE3)
    val accent = if (dark) Color(0xFF5AA2F2) else Color(0xFF1164CC)
    val d = density
    drawRect(bg)
    // Lengths are multiplied by density so the sketch keeps the same dp proportions on every
    // screen.
    val pad = 5 * d; val gap = 3 * d; val r = CornerRadius(3 * d)
    val w = size.width - pad * 2; val h = size.height - pad * 2
    // navigation rail
    val navW = w * 0.20f
    drawRect(accent, topLeft = Offset(pad + 2 * d, pad + 4 * d), size = Size(navW * 0.7f, 3 * d))
    var y = pad + 16 * d
    // Rows repeat every 9 dp until 60% of the inner height, so taller previews show more rows.
    while (y < pad + 16 * d + h * 0.6f) {
        drawRect(line, topLeft = Offset(pad + 2 * d, y), size = Size(navW * 0.8f, 3 * d))
        y += 9 * d
    }
    val contentX = pad + navW + gap
    when (layout) {
        ReadingPanePosition.RIGHT -> {
            val listW = w * 0.32f
            drawMiniList(this, card, r, d, line, contentX, pad, listW, h)
            val readX = contentX + listW + gap
            // The reading pane takes whatever width the rail, the list and two gaps leave, so the
            // columns end exactly at the right padding.
            drawMiniReading(this, card, r, line, d, readX, pad, w - navW - listW - gap * 2, h)
        }
        ReadingPanePosition.BOTTOM -> {
            val contentW = w - navW - gap
            // One gap separates the list and the reading pane, and the list gets 44% of what
            // remains. With h = 100 and gap = 3, the list is about 42.7 tall and the reading pane
            // about 54.3.
            val listH = (h - gap) * 0.44f
            drawMiniList(this, card, r, d, line, contentX, pad, contentW, listH)
            drawMiniReading(this, card, r, line, d, contentX, pad + listH + gap, contentW, h - listH - gap)
        }
        ReadingPanePosition.OFF -> drawMiniList(this, card, r, d, line, contentX, pad, w - navW - gap, h)
    }
}
