/*
 * Draws the app's vector illustrations on Compose canvases. Each one is drawn in its own fixed
 * design coordinates, from SVG path data parsed into Paths, and then scaled onto whatever size the
 * canvas gets. Shapes are painted back to front, so the order of the draw calls sets what covers
 * what. Colours come from the theme's OneBColors, and the welcome backdrop also uses a palette
 * keyed on dark mode.
 */
package com.zaldera.mail.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBTheme
import kotlin.math.max

/**
 * The welcome artwork uses a 1600x1000 design space. The list is parsed on first use and then
 * shared by every WelcomeBackdrop, so the index of each path matters. Indexes 0–3 are wave bands
 * that close down to the bottom edge at y=1000. Index 4 is an open trail curve. Indexes 5–7 are
 * plane parts drawn around their own origin.
 */
private val welcomePaths: List<Path> by lazy {
    listOf(
        path("M0 610C220 548 470 572 760 618S1330 676 1600 572V1000H0Z"),
        path("M0 702C300 636 610 742 930 706S1420 628 1600 684V1000H0Z"),
        path("M0 806C330 744 680 852 1020 792S1450 742 1600 774V1000H0Z"),
        path("M0 896C380 846 790 958 1190 898S1490 870 1600 890V1000H0Z"),
        path("M150 470C330 380 520 520 700 430S1010 250 1215 262"),
        path("M0 0 44 -16 22 22 16 6Z"),
        path("M16 6 44 -16 10 2Z"),
        path("M0 0 44 -16 16 6 22 22Z")
    )
}

/**
 * Turns an SVG path-data string into a Compose Path. Absolute and relative commands keep their SVG
 * meaning.
 */
private fun path(d: String): Path = PathParser().parsePathString(d).toPath()

/**
 * Strokes a path. The join is always round. The cap is round unless round is false, in which case
 * it is butt. The width is in the caller's current coordinates, so a scale transform also scales
 * the stroke.
 */
private fun DrawScope.stroke(path: Path, color: Color, width: Float, alpha: Float = 1f, round: Boolean = true) {
    drawPath(
        path,
        color,
        alpha,
        Stroke(width, cap = if (round) StrokeCap.Round else StrokeCap.Butt, join = StrokeJoin.Round)
    )
}

@Composable
fun InboxZeroArt(modifier: Modifier = Modifier) {
    val c = OneBTheme.colors
    // The paths are parsed once and kept across recompositions because remember has no keys here.
    val p = remember {
        listOf(
            path("m50 40 34 22 34-22"),
            path("M30 76h28l6 10h40l6-10h28v24a8 8 0 0 1-8 8H38a8 8 0 0 1-8-8z"),
            path("M30 76h28l6 10h40l6-10h28"),
            path("m121 30 5 5 9-10"),
            path("M26 34v8M22 38h8M146 70v6M143 73h6")
        )
    }
    Canvas(modifier.size(168.dp, 128.dp)) {
        // The x and y scales are set separately, so a canvas that is not 168:128 stretches the
        // art. At 336x256 px both are 2, and a 2.2 stroke becomes 4.4 px.
        val scaleX = size.width / 168f
        val scaleY = size.height / 128f
        withTransform({ scale(scaleX, scaleY, Offset.Zero) }) {
            // The ground shadow is drawn first so that everything else sits on top of it.
            drawOval(c.bgPressed, Offset(26f, 107f), Size(116f, 14f))
            // Tilts the card 8° anticlockwise around (84,58). Only the card fill, the card border
            // and the envelope flap in p[0] are inside this block.
            withTransform({ rotate(-8f, Offset(84f, 58f)) }) {
                drawRoundRect(c.bgCard, Offset(44f, 30f), Size(80f, 56f), CornerRadius(8f))
                drawRoundRect(
                    c.stroke,
                    Offset(44f, 30f),
                    Size(80f, 56f),
                    CornerRadius(8f),
                    style = Stroke(1.5f)
                )
                stroke(p[0], c.accentStroke, 2.2f)
            }
            // The tray fill is drawn after the tilted card so that it hides the card's lower part.
            // The rim stroke is then drawn on top at 55% alpha.
            drawPath(p[1], c.accentTint2)
            stroke(p[2], c.accent, 2f, 0.55f)
            drawCircle(c.success, 15f, Offset(128f, 30f))
            // The white check is drawn after the green circle at (128,30) with radius 15, so it
            // shows on top of it.
            stroke(p[3], Color.White, 2.6f)
            stroke(p[4], c.accentStroke, 2f)
        }
    }
}

@Composable
fun ReadingArt(modifier: Modifier = Modifier) {
    val c = OneBTheme.colors
    // p[2] repeats the first text line of p[1] so that it can be drawn again in the accent colour
    // as a highlight.
    val p = remember {
        listOf(
            path("M38 60 84 28l46 32v40a8 8 0 0 1-8 8H46a8 8 0 0 1-8-8z"),
            path("M62 48h30M62 58h44M62 67h38M62 76h24"),
            path("M62 48h30"),
            path("M38 60l46 30 46-30v40a8 8 0 0 1-8 8H46a8 8 0 0 1-8-8z"),
            path("M38 60l46 30 46-30"),
            path("M136 30v8M132 34h8M28 44v6M25 47h6")
        )
    }
    Canvas(modifier.size(168.dp, 128.dp)) {
        val scaleX = size.width / 168f
        val scaleY = size.height / 128f
        withTransform({ scale(scaleX, scaleY, Offset.Zero) }) {
            drawOval(c.bgPressed, Offset(28f, 107f), Size(112f, 14f))
            // Drawing order is back flap, letter card, text lines, and then the front pocket p[3].
            // The pocket covers the lower part of the letter.
            drawPath(p[0], c.accentTint2)
            drawRoundRect(c.bgCard, Offset(52f, 34f), Size(64f, 58f), CornerRadius(5f))
            drawRoundRect(
                c.stroke,
                Offset(52f, 34f),
                Size(64f, 58f),
                CornerRadius(5f),
                style = Stroke(1.5f)
            )
            stroke(p[1], c.strokeStrong, 3f, 0.7f)
            stroke(p[2], c.accent, 3f)
            drawPath(p[3], c.accentTint)
            stroke(p[4], c.accent, 2f, 0.5f)
            stroke(p[5], c.accentStroke, 2f)
        }
    }
}

@Composable
fun WelcomeBackdrop(modifier: Modifier = Modifier, colors: OneBColors = OneBTheme.colors) {
    val dark = colors.isDark
    // The palette is rebuilt only when the dark flag changes.
    val pal = remember(dark) { WelcomePalette(colors.isDark) }
    Canvas(modifier) {
        // Scale the 1600x1000 artwork to cover the canvas and center it.
        val f = size.width / 1600f
        // Taking the larger ratio makes the art cover the canvas. On an 800x1000 canvas, f is 0.5
        // and the height ratio is 1, so k is 1. Then dx = (800 − 1600)/2 = −400, which crops 400
        // design units from each side, and dy is 0.
        val k = max(f, size.height / 1000f)
        val dx = (size.width - 1600f * k) / 2f
        val dy = (size.height - 1000f * k) / 2f
        withTransform({
            translate(dx, dy)
            scale(k, k, Offset.Zero)
        }) {
            drawRect(
                brush = Brush.verticalGradient(listOf(pal.s1, pal.s2), startY = 0f, endY = 1000f),
                size = Size(1600f, 1000f)
            )
            // Star dots appear only in dark mode, each with radius 1.6 at fixed design positions.
            if (colors.isDark) {
                listOf(
                    220 to 140,
                    390 to 90,
                    610 to 170,
                    980 to 110,
                    1330 to 150,
                    1480 to 80,
                    760 to 60,
                    120 to 300,
                    1420 to 330
                ).forEach { (x, y) -> drawCircle(pal.dot, 1.6f, Offset(x.toFloat(), y.toFloat())) }
            }
            // The gradient fades to fully transparent at radius 260. That is the same radius and
            // centre as the circle drawn with it, so the disc has no visible edge.
            val r = Brush.radialGradient(
                listOf(pal.glow, pal.glow.copy(alpha = 0f)),
                center = Offset(1210f, 330f),
                radius = 260f
            )
            drawCircle(r, 260f, Offset(1210f, 330f))
            val w = welcomePaths
            // The wave bands are painted from back to front, and each later band overlaps the
            // lower part of the one before it.
            drawPath(w[0], pal.w1)
            drawPath(w[1], pal.w2)
            drawPath(
                w[2],
                Brush.linearGradient(
                    listOf(pal.w3a, pal.w3b),
                    Offset(0f, 744f),
                    Offset(1600f, 1000f)
                )
            )
            drawPath(
                w[3],
                Brush.horizontalGradient(listOf(pal.w4a, pal.w4b), startX = 0f, endX = 1600f)
            )
            // A 2-unit dash followed by a 12-unit gap, with round caps, makes the trail look like
            // a row of dots rather than dashes.
            drawPath(
                w[4],
                pal.trail,
                style = Stroke(
                    2.4f,
                    cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f, 12f))
                )
            )
            // Moves the origin to the plane's spot on the trail. The rotation then turns the plane
            // 14° anticlockwise around that point, because its paths are drawn around (0,0).
            translate(1226f, 256f) {
                withTransform({ rotate(-14f, Offset.Zero) }) {
                    drawPath(w[5], pal.plane)
                    drawPath(w[6], pal.plane, alpha = 0.7f)
                    drawPath(w[7], pal.planeStroke, style = Stroke(1.4f, join = StrokeJoin.Round))
                }
            }
        }
    }
}

@Composable
fun ProviderIcon(pic: ProviderPic, tint: Color, modifier: Modifier = Modifier) {
    // The paths are re-parsed whenever a different pic is passed in.
    val paths = remember(pic) { pic.d.map { path(it) } }
    Canvas(modifier) {
        // Uses a 24-unit icon grid. The 1.6 stroke scales with the icon, so at 48 px it is 3.2 px
        // wide.
        val scaleX = size.width / 24f
        val scaleY = size.height / 24f
        withTransform({ scale(scaleX, scaleY, Offset.Zero) }) {
            val st = Stroke(1.6f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            paths.forEach { drawPath(it, tint, style = st) }
            // Each circle entry gives the centre x, the centre y and the radius. It is stroked,
            // not filled.
            pic.circles.forEach { (x, y, r) ->
                drawCircle(
                    tint,
                    r,
                    Offset(x, y),
                    style = st
                )
            }
            // Each rect array is read as left, top, width, height and corner radius, so it needs
            // at least five values.
            pic.rects.forEach { r ->
                drawRoundRect(
                    tint,
                    Offset(r[0], r[1]),
                    Size(r[2], r[3]),
                    CornerRadius(r[4]),
                    style = st
                )
            }
        }
    }
}
