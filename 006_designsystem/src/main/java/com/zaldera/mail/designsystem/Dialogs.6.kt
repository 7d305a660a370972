package com.zaldera.mail.designsystem

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter

/**
 * Draws the shadow layers and a 1dp ring border around the rounded rect,
 * directly on the draw scope's canvas.
 */
private fun DrawScope.drawDialogShadow(corner: Dp, shadow: DialogShadow) {
    val radius = corner.toPx()
    drawIntoCanvas { canvas ->
        // Layers, each offset and spread outward from the card.
        shadow.layers.forEach { layer ->
            val paint = Paint()
            paint.skiaPaint.apply {
                isAntiAlias = true
                color = layer.color.toArgb()
                // With zero or negative blur the mask filter stays unset, so the layer draws with
                // hard edges.
                if (layer.blur > 0.dp) {
                    // The blur sigma is half of the layer's blur.
                    maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, layer.blur.toPx() / 2f)
                }
            }
            // Negative coordinates place the layer outside the draw scope's own bounds.
            val sx = layer.spread.toPx()
            val dy = layer.offsetY.toPx()
            // Grown by spread on every side and shifted down by offsetY. With a 12px corner,
            // spread 4px and offsetY 2px: left -4, top -2, right width+4, bottom height+6, radius
            // 16.
            canvas.drawRoundRect(
                left = -sx,
                top = -sx + dy,
                right = size.width + sx,
                bottom = size.height + dy + sx,
                radiusX = radius + sx,
                radiusY = radius + sx,
                paint = paint,
            )
        }
        // Ring border: 1dp outline outside the card.
        val ringPaint = Paint()
        ringPaint.skiaPaint.apply {
            isAntiAlias = true
            color = shadow.ring.toArgb()
        }
        val ringOutset = 1.dp.toPx()
        // Drawn after the layers, so it paints over them. It is a filled rect, so it reads as a
        // 1dp outline only where the card's own area is painted over it.
        canvas.drawRoundRect(
            left = -ringOutset,
            top = -ringOutset,
            right = size.width + ringOutset,
            bottom = size.height + ringOutset,
            radiusX = radius + ringOutset,
            radiusY = radius + ringOutset,
            paint = ringPaint,
        )
    }
}

@Composable
private fun AnimatedVisibilityScope.OneBDialogScrim(
    colors: OneBColors,
    t: OneBDialogTokens,
    dismissOnScrimClick: Boolean,
    onDismissRequest: () -> Unit,
) {
    // Remembered so taps keep one source across recompositions. With a null indication the scrim
    // shows no press feedback.
    val scrimSources = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (colors.isDark) t.scrimDark else t.scrimLight)
            .clickable(
                interactionSource = scrimSources,
                indication = null,
                onClick = {
                    // Taps on the scrim dismiss only when allowed.
                    if (dismissOnScrimClick) onDismissRequest()
                },
            ),
    )
}

@Composable
private fun AnimatedVisibilityScope.OneBDialogCard(
    modifier: Modifier,
    t: OneBDialogTokens,
    colors: OneBColors,
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = t.shape
    val shadow = currentDialogShadow(t)
    val cornerRadius = t.cornerRadius
    val cardSources = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .dialogShadow(shadow, cornerRadius)
            .background(colors.bgCard, shape)
            // Swallows taps so they don't reach the scrim behind the card.
            .clickable(
                interactionSource = cardSources,
                indication = null,
                onClick = {},
            ),
        content = content,
    )
}
