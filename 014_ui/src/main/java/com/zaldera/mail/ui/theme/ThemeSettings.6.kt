package com.zaldera.mail.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf6_text
import org.jetbrains.compose.resources.stringResource

/** One mini-map: a window drawn from abstract blocks (sidebar, list, reading pane). The layout
 *  decides where the list and reading panes sit. */
@Composable
private fun MiniLayoutPreview(layout: MiniLayout) {
    // The Canvas draw block is not a composable scope, so the theme colors are read here and
    // captured.
    val colors = OneBTheme.colors
    Canvas(Modifier.fillMaxSize()) {
        drawMiniLayout(
            layout,
            card = colors.card,
            line = colors.line,
            stripe = colors.text4,
            accent = colors.accent,
        )
    }
}

private fun drawMiniLayoutBlock(
    drawScope: DrawScope,
    card: Color,
    pad: Float,
    r: CornerRadius,
    x: Float,
    y: Float,
    bw: Float,
    bh: Float,
) {
    // The pad offset is applied only here and in the sibling helpers, never by callers.
    drawScope.drawRoundRect(card, Offset(pad + x, pad + y), Size(bw, bh), r)
}

private fun drawMiniLayoutReader(
    pad: Float,
    d: Float,
    drawScope: DrawScope,
    accent: Color,
    line: Color,
    card: Color,
    r: CornerRadius,
    x: Float,
    y: Float,
    bw: Float,
    bh: Float,
    centered: Boolean,
) {
    // reading-pane title line
    drawScope.drawRoundRect(
        accent, Offset(pad + x + 6 * d, pad + y + 7 * d),
        Size(bw - 12 * d, 6 * d), CornerRadius(3 * d),
    )
    // body lines — narrower and centered when centered is set
    val span = if (centered) bw * 0.58f else (bw - 12 * d)
    // With centered set, the body lines are 58% of the pane width and centered. For bw = 100, span
    // = 58 and ox = 21; the third line is 18·d shorter.
    val ox = if (centered) (bw - span) / 2f else 6 * d
    repeat(3) { i ->
        drawScope.drawRoundRect(
            line, Offset(pad + x + ox, pad + y + (17 + i * 9) * d),
            Size(span - if (i == 2) 18 * d else 0f, 5 * d), CornerRadius(3 * d),
        )
    }
    // card below the lines: spans the reading width, or a centered box when centered is set
    val cardW = if (centered) bw * 0.66f else (bw - 12 * d)
    // The centered card is 66% wide. For bw = 100, cardW = 66 and cardX = 17. Otherwise it uses
    // the same 6·d inset as the lines.
    val cardX = if (centered) (bw - cardW) / 2f else 6 * d
    drawScope.drawRoundRect(
        card, Offset(pad + x + cardX, pad + y + 50 * d),
        Size(cardW, 24 * d), CornerRadius(3 * d),
    )
}

private fun drawMiniLayoutList(
    pad: Float,
    d: Float,
    drawScope: DrawScope,
    stripe: Color,
    card: Color,
    r: CornerRadius,
    x: Float,
    y: Float,
    bw: Float,
    bh: Float,
    rows: Boolean,
) {
    // Positions inside the list are fixed multiples of d, not fractions of bh. Rows sit at 13, 22,
    // 31, 40 and 49·d, so the last one ends at 52·d.
    if (rows) {
        // a wide table: three header columns and 5 data rows.
        drawScope.drawRoundRect(stripe, Offset(pad + x + 4 * d, pad + y + 5 * d), Size(bw * 0.34f, 3 * d), CornerRadius(3 * d))
        // The header columns start at 4·d, 42% and 72% of the width. The third column ends at 94%,
        // leaving a right margin.
        drawScope.drawRoundRect(stripe, Offset(pad + x + bw * 0.42f, pad + y + 5 * d), Size(bw * 0.24f, 3 * d), CornerRadius(3 * d))
        drawScope.drawRoundRect(stripe, Offset(pad + x + bw * 0.72f, pad + y + 5 * d), Size(bw * 0.22f, 3 * d), CornerRadius(3 * d))
        repeat(5) { i ->
            drawScope.drawRoundRect(stripe, Offset(pad + x + 4 * d, pad + y + (13 + i * 9) * d), Size(bw - 8 * d, 3 * d), CornerRadius(3 * d))
        }
        // This return keeps rows mode from also drawing the header and selected-row card below.
        return
    }
    // header line + selected row + rows
    drawScope.drawRoundRect(stripe, Offset(pad + x + 3 * d, pad + y + 4 * d), Size(bw - 6 * d, 3 * d), CornerRadius(3 * d))
    // The selected row is drawn as a card spanning 12–26·d, and the plain rows start after it at
    // 31·d.
    drawScope.drawRoundRect(card, Offset(pad + x + 2 * d, pad + y + 12 * d), Size(bw - 4 * d, 14 * d), r)
    repeat(3) { i ->
        drawScope.drawRoundRect(stripe, Offset(pad + x + 4 * d, pad + y + (31 + i * 9) * d), Size(bw - 8 * d, 3 * d), CornerRadius(3 * d))
    }
}

private fun DrawScope.drawMiniLayout(
    layout: MiniLayout,
    card: Color,
    line: Color,
    stripe: Color,
    accent: Color,
) {
    // density is pixels per dp, so every multiple of d below is a size in dp that scales with the
    // screen.
    val d = density
    val pad = 5 * d
    val gap = 3 * d
    val x = 3 * d
    val y = x
    val r = CornerRadius(x, y)
    // w and h are the area inside pad on every side. Callers pass coordinates relative to that
    // area, and each helper adds pad back.
    val w = size.width - 2 * pad
    val h = size.height - 2 * pad

    when (layout) {
        // Sidebar, list, then the reading pane full height on the right.
        MiniLayout.RIGHT -> {
            // The reading pane starts after the sidebar, the list and two gaps. Its width is the
            // remainder, so it reaches the right edge.
            val side = w * 0.18f; val list = w * 0.30f
            drawMiniLayoutBlock(drawScope = this, card, pad, r, 0f, 0f, side, h)
            drawMiniLayoutList(pad, d, drawScope = this, stripe, card, r, side + gap, 0f, list, h, false)
            drawMiniLayoutReader(
                pad,
                d,
                drawScope = this,
                accent,
                line,
                card,
                r,
                side + list + gap * 2,
                0f,
                w - side - list - gap * 2,
                h,
                false
            )
        }
        // List across the top, reading pane across the bottom.
        MiniLayout.BOTTOM -> {
            // The list and reading pane split h minus one gap, so listH + gap + reader height = h.
            // For h = 100 and gap = 3, listH ≈ 40.74 and the reader ≈ 56.26.
            val side = w * 0.18f; val listH = (h - gap) * 0.42f
            drawMiniLayoutBlock(drawScope = this, card, pad, r, 0f, 0f, side, h)
            drawMiniLayoutList(pad, d, drawScope = this, stripe, card, r, side + gap, 0f, w - side - gap, listH, false)
            drawMiniLayoutReader(
                pad,
                d,
                drawScope = this,
                accent,
                line,
                card,
                r,
                side + gap,
                listH + gap,
                w - side - gap,
                h - listH - gap,
                false
            )
        }
        // No reading pane: sidebar + a full-height list drawn as rows.
        MiniLayout.OFF -> {
            val side = w * 0.18f
            drawMiniLayoutBlock(drawScope = this, card, pad, r, 0f, 0f, side, h)
            drawMiniLayoutList(pad, d, drawScope = this, stripe, card, r, side + gap, 0f, w - side - gap, h, true)
        }
        // Focus: left icon rail + narrow list + reading pane.
        MiniLayout.FOCUS -> {
            val rail = w * 0.06f; val list = w * 0.22f
            drawMiniLayoutBlock(drawScope = this, card, pad, r, 0f, 0f, rail, h)
            drawMiniLayoutList(pad, d, drawScope = this, stripe, card, r, rail + gap, 0f, list, h, false)
            drawMiniLayoutReader(
                pad,
                d,
                drawScope = this,
                accent,
                line,
                card,
                r,
                rail + list + gap * 2,
                0f,
                w - rail - list - gap * 2,
                h,
                true
            )
        }
        // Table: sidebar + a wide message list on top + reading pane below.
        MiniLayout.TABLE -> {
            // This is the same vertical split as BOTTOM with a 46% share, and the list is drawn in
            // table rows mode.
            val side = w * 0.18f; val tableH = (h - gap) * 0.46f
            drawMiniLayoutBlock(drawScope = this, card, pad, r, 0f, 0f, side, h)
            drawMiniLayoutList(pad, d, drawScope = this, stripe, card, r, side + gap, 0f, w - side - gap, tableH, true)
            drawMiniLayoutReader(
                pad,
                d,
                drawScope = this,
                accent,
                line,
                card,
                r,
                side + gap,
                tableH + gap,
                w - side - gap,
                h - tableH - gap,
                false
            )
        }
    }
}

/** Reading text settings group: a Pro-aware title followed by the controls in a flow row. */
@Composable
fun ReadingTextGroup() {
    val pro = rememberThemePro()
    val theme = LocalResolvedTheme.current
    val apply = rememberThemeApply()
    ProTitle(stringResource(Res.string.pf6_text), pro)
    FlowRow(
        Modifier.fillMaxWidth().padding(bottom = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The FlowRow scope is passed on so that the controls are laid out as items of this row.
        readingTextContent(theme, apply, pro, this)
    }
}

/** A caption label stacked above its content. */
@Composable
private fun Labeled(label: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        OneBText(
            label,
            Modifier.padding(bottom = 6.dp),
            style = OneBTheme.typography.caption,
            color = OneBTheme.colors.text3,
        )
        content()
    }
}
