/*
 * Paints shadows behind a composable as blurred rounded rectangles drawn in drawBehind, before its
 * content. Each function builds a Skia paint with a blur mask filter and shifts the shape down by
 * a vertical offset. fluentShadow reads its layers from an elevation level, panelShadow uses fixed
 * per-theme layers, and coloredShadow draws one tinted shape grown by a spread.
 */
package com.zaldera.mail.designsystem

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter

/**
 * Draws ambient then key, so the key layer lands on top; each layer's theme alpha is scaled by
 * alpha, e.g. 0.2 × 0.5 = 0.1.
 */
fun Modifier.fluentShadow(
    level: OneBElevation,
    dark: Boolean,
    cornerRadius: Dp,
    alpha: Float = 1f,
): Modifier = drawBehind {
    val canvas = drawContext.canvas
    val layers = listOf(level.ambient, level.key)
    layers.forEach { layer ->
        val a = (if (dark) layer.alphaDark else layer.alphaLight) * alpha
        val paint = Paint().apply {
            skiaPaint.apply {
                isAntiAlias = true
                color = Color.Black.copy(alpha = a).toArgb()
                if (layer.blur > 0.dp) {
                    // Blur in pixels is halved into the Skia sigma, e.g. 8.dp at density 2 gives
                    // 16px and sigma 8; zero blur leaves a hard edge.
                    maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, layer.blur.toPx() / 2f)
                }
            }
        }
        // offsetY 方向偏移
        val dy = layer.offsetY.toPx()
        val r = cornerRadius.toPx()
        canvas.drawRoundRect(
            left = 0f, top = dy, right = size.width, bottom = size.height + dy,
            radiusX = r, radiusY = r, paint = paint
        )
    }
}

fun Modifier.panelShadow(
    dark: Boolean,
    cornerRadius: Dp = OneBShapes.radiusXl,
    alpha: Float = 1f,
): Modifier = drawBehind {
    val canvas = drawContext.canvas
    val r = cornerRadius.toPx()
    // [blur, offsetY, alpha]
    val layers = if (!dark) listOf(
        Triple(2.dp.toPx(), 0f, 0.08f),
        Triple(3.dp.toPx(), 1.dp.toPx(), 0.08f),
    ) else listOf(
        Triple(3.dp.toPx(), 1.dp.toPx(), 0.35f)
    )
    // Light theme stacks two faint layers and dark theme one stronger layer; every blur here is
    // nonzero, so the filter is always set.
    layers.forEach { (blurPx, offsetYPx, a) ->
        val paint = Paint().apply {
            skiaPaint.apply {
                isAntiAlias = true
                color = Color.Black.copy(alpha = a * alpha).toArgb()
                maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, blurPx / 2f)
            }
        }
        canvas.drawRoundRect(0f, offsetYPx, size.width, size.height + offsetYPx, r, r, paint)
    }
    if (dark) {
        val ring = Paint().apply {
            color = Color.White.copy(alpha = 0.035f * alpha)
            style = PaintingStyle.Stroke
            strokeWidth = 1.dp.toPx()
        }
        // The 1dp stroke is centred on a path pushed out by half a dp, so it covers only the band
        // just outside the bounds; radius r + h keeps the corners concentric.
        val h = 0.5.dp.toPx()
        canvas.drawRoundRect(-h, -h, size.width + h, size.height + h, r + h, r + h, ring)
    }
}

fun Modifier.coloredShadow(
    color: Color,
    blur: Dp,
    offsetY: Dp,
    spread: Dp,
    cornerRadius: Dp,
): Modifier = drawBehind {
    val canvas = drawContext.canvas
    val paint = Paint().apply {
        skiaPaint.apply {
            isAntiAlias = true
            this.color = color.toArgb()
            if (blur > 0.dp) {
                maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, blur.toPx() / 2f)
            }
        }
    }
    // Spread grows the shape by s on every side, e.g. spread 4px with offset 2px puts the top at
    // -2px.
    val s = spread.toPx()
    val r = cornerRadius.toPx()
    canvas.drawRoundRect(
        left = -s, top = offsetY.toPx() - s,
        right = size.width + s, bottom = size.height + offsetY.toPx() + s,
        radiusX = r, radiusY = r, paint = paint
    )
}
