package com.zaldera.mail.designsystem

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Text that takes its color from [color], then `style.color`, and falls back to
 * [LocalContentColor] when neither is set. Soft wrapping is only enabled when
 * [maxLines] is greater than 1.
 */
@Composable
fun OneBText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Ellipsis,
) {
    val resolvedColor =
        when {
            color != Color.Unspecified -> color
            style.color != Color.Unspecified -> style.color
            else -> LocalContentColor.current
        }
    BasicText(
        text = text,
        modifier = modifier,
        style = style.copy(color = resolvedColor),
        overflow = overflow,
        softWrap = maxLines > 1,
        maxLines = maxLines,
    )
}

/**
 * AnnotatedString overload of [OneBText] — same behavior (soft wraps only when
 * [maxLines] is greater than 1, falls back to [LocalContentColor] when neither
 * [color] nor `style.color` is set).
 */
@Composable
fun OneBText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Ellipsis,
) {
    val resolvedColor =
        when {
            color != Color.Unspecified -> color
            style.color != Color.Unspecified -> style.color
            else -> LocalContentColor.current
        }
    BasicText(
        text = text,
        modifier = modifier,
        style = style.copy(color = resolvedColor),
        overflow = overflow,
        softWrap = maxLines > 1,
        maxLines = maxLines,
    )
}

/**
 * ColorFilter.tint paints the whole vector in the single tint color, replacing any colors defined
 * in the vector.
 */
@Composable
fun OneBIcon(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = OneBDimens.iconSize,
    tint: Color = LocalContentColor.current,
) {
    Image(
        imageVector = icon,
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}

/**
 * Paints the page background: a flat app-background fill plus up to two
 * radial-gradient "mica" washes, each fading to full transparency.
 *
 * The washes' colors come from [OneBColors.micaWash]/[OneBColors.micaWash2] when the
 * theme supplies them; when they're left [Color.Unspecified] this falls back to
 * [OneBColors.defaultMica] for the light/dark theme.
 */
fun Modifier.micaBackground(colors: OneBColors): Modifier = drawBehind {
    // The flat fill must come first so the washes blend over it.
    drawRect(colors.bgApp)

    val isDark = colors.isDark
    val wash = colors.micaWash.takeIf { it != Color.Unspecified } ?: OneBColors.defaultMica(isDark, first = true)
    val wash2 = colors.micaWash2.takeIf { it != Color.Unspecified } ?: OneBColors.defaultMica(isDark, first = false)

    // First wash, centered just above the top-left corner.
    if (wash.alpha > 0f) {
        // The center sits 10% of the height above the top edge, so only the lower part of the
        // ellipse shows.
        val w1Center = Offset(0f, -size.height * 0.1f)
        // Radii are fixed in dp rather than scaled to the canvas, so on small screens the wash
        // reaches past the bounds.
        val w1Radius = 1100.dp.toPx()
        val w1RadiusY = 520.dp.toPx()
        drawMicaEllipse(w1Center, w1Radius, w1RadiusY, wash, stopFraction = 0.62f)
    }
    // Second wash, centered below the bottom-right corner.
    if (wash2.alpha > 0f) {
        // The center sits 20% of the height below the bottom-right corner, so only the upper-left
        // part of the ellipse shows.
        val w2Center = Offset(size.width, size.height * 1.2f)
        val w2Radius = 900.dp.toPx()
        val w2RadiusY = 600.dp.toPx()
        drawMicaEllipse(w2Center, w2Radius, w2RadiusY, wash2, stopFraction = 0.60f)
    }
}

/**
 * Draws an elliptical radial gradient by drawing a circle of radius [radiusX] inside a
 * vertical `scale(1f, radiusY / radiusX)` transform pivoted on [center].
 */
private fun DrawScope.drawMicaEllipse(
    center: Offset,
    radiusX: Float,
    radiusY: Float,
    color: Color,
    stopFraction: Float,
) {
    // The scale is pivoted on center so the center stays fixed and only vertical extent shrinks,
    // turning the circle into an ellipse with the gradient squashed the same way. For the first
    // wash, 520 / 1100 ≈ 0.47.
    withTransform({ scale(scaleX = 1f, scaleY = radiusY / radiusX, pivot = center) }) {
        // The color fades to fully transparent at stopFraction of the radius. At 0.62 of 1100 dp,
        // that is about 682 dp horizontally, and nothing is painted beyond it.
        drawCircle(
            brush =
                Brush.radialGradient(
                    0f to color,
                    stopFraction to color.copy(alpha = 0f),
                    center = center,
                    radius = radiusX,
                ),
            radius = radiusX,
            center = center,
        )
    }
}

/**
 * The app mark at [size]. Placeholder art: one solid accent rounded square on a 48-unit grid
 * (2-unit inset, 12-unit corners).
 */
@Composable
fun OneBLogo(size: Dp, modifier: Modifier = Modifier) {
    val accent = OneBTheme.colors.accent
    Box(
        modifier.size(size).drawBehind {
            val k = this.size.width / 48f
            drawRoundRect(
                color = accent,
                topLeft = Offset(2f * k, 2f * k),
                size = Size(this.size.width - 4f * k, this.size.height - 4f * k),
                cornerRadius = CornerRadius(12f * k),
            )
        },
    )
}
