/*
 * Builds the pieces of a settings entry for sending something to a phone: an indeterminate
 * progress bar, a square QR code for a given text, and a tappable dashed-frame row. Each
 * composable reads its colours from LocalOneBColors. The QR code is encoded with ZXing into a bit
 * matrix, and a Canvas paints it cell by cell, without using bitmaps. Accent brackets are drawn
 * around it, and a plain tile is placed over its centre.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zaldera.mail.designsystem.LocalOneBColors

/** Indeterminate progress bar: an accent segment sweeping across an 8dp-tall track. */
@Composable
private fun Progress() {
    val colors = LocalOneBColors.current
    val infinite = rememberInfiniteTransition(label = "send-to-phone-progress")
    // infiniteRepeatable defaults to restart mode, so progress climbs from 0 to 1 over 1400 ms,
    // then jumps back to 0 and sweeps again.
    val progress by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1400, easing = EaseInOut)),
        label = "send-to-phone-progress-fill",
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
            .drawBehind {
                // The segment enters from the left edge and leaves past the right,
                // clipped to the track on both sides.
                val segment = size.width * 0.35f
                // Worked example for a 200px track: segment is 70. At progress 0, travel is -70.
                // At 0.5 it is 65, and at 1 it is 200. Over the cycle the segment's left edge runs
                // from one segment-width before the track to its right end.
                val travel = (size.width + segment) * progress - segment
                // Negative travel trims the segment's width instead of moving it. At progress 0.2
                // on 200px, travel is -16, so x is 0 and the width is 54. Past the right end the
                // width is capped at what is left. At travel 200, x is 200 and the width is 0.
                drawRoundRect(
                    colors.accent,
                    topLeft = Offset(travel.coerceAtLeast(0f), 0f),
                    size = Size(
                        (segment + travel.coerceAtMost(0f)).coerceAtMost(size.width - travel.coerceAtLeast(0f)),
                        size.height,
                    ),
                    cornerRadius = CornerRadius(2.dp.toPx()),
                )
            },
    )
}

/** QR square for [text], framed by accent corner brackets, with a white centre tile. */
@Composable
private fun QrBox(text: String, modifier: Modifier) {
    val colors = LocalOneBColors.current
    // Zero width and height make ZXing return the matrix at one module per cell, quiet zone
    // included, so the Canvas does the scaling. remember(text) re-encodes only when the text
    // changes.
    // High error correction lets scanners recover the modules hidden under the centre tile.
    val matrix = remember(text) {
        QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H),
        )
    }
    Box(
        modifier = modifier
            .size(176.dp)
            .drawBehind {
                // The negative inset places the brackets outside the 176dp box, because drawBehind
                // draws past the layout bounds.
                val arm = 22.dp.toPx()
                val inset = -7.dp.toPx()
                val stroke = 3.dp.toPx()
                val radius = 12.dp.toPx()
                val bracket = colors.accent.copy(alpha = 0.9f)
                val side = size.width

                // One rounded L-shaped bracket at (x, y); sx and sy point its arms into the square.
                fun corner(x: Float, y: Float, sx: Float, sy: Float) {
                    // The path runs down the vertical arm, then curves through the corner point
                    // (x, y) as the Bezier control. It ends along the horizontal arm, so each
                    // bracket has one rounded elbow.
                    val path = Path().apply {
                        moveTo(x, y + sy * arm)
                        lineTo(x, y + sy * radius)
                        quadraticBezierTo(x, y, x + sx * radius, y)
                        lineTo(x + sx * arm, y)
                    }
                    drawPath(path, bracket, style = Stroke(width = stroke, cap = StrokeCap.Round))
                }

                // Each stroke is centred half its width inside the inset, so its outer edge lies
                // exactly 7dp beyond the box edge. The sign pairs (1,1), (-1,1), (1,-1) and
                // (-1,-1) aim the arms inward from the top-left, top-right, bottom-left and
                // bottom-right corners.
                corner(inset + stroke / 2, inset + stroke / 2, 1f, 1f)
                corner(side - inset - stroke / 2, inset + stroke / 2, -1f, 1f)
                corner(inset + stroke / 2, side - inset - stroke / 2, 1f, -1f)
                corner(side - inset - stroke / 2, side - inset - stroke / 2, -1f, -1f)
            },
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .semantics { contentDescription = "QR" },
        ) {
            val n = matrix.width
            // Cell size is fractional: a 33-module matrix in 176dp gives about 5.3dp per cell.
            // Width serves both axes, which relies on the square size set above.
            val cell = size.width / n
            for (y in 0 until n) {
                for (x in 0 until n) {
                    // A set bit marks a dark module. Clear bits are left unpainted and show
                    // whatever lies behind the Canvas.
                    if (matrix.get(x, y)) {
                        // The extra 0.4px closes hairline seams between neighbouring cells.
                        drawRect(
                            Color(0xFF111111),
                            topLeft = Offset(x * cell, y * cell),
                            size = Size(cell + 0.4f, cell + 0.4f),
                        )
                    }
                }
            }

            // Wordmark tile.
            val mark = size.width * 0.24f
            // This is drawn after the modules so that it covers them. Its side is 24% of the
            // square, about 42dp here, with corners rounded at 22% of that side.
            drawRoundRect(
                color = Color.White,
                topLeft = Offset((size.width - mark) / 2, (size.height - mark) / 2),
                size = Size(mark, mark),
                cornerRadius = CornerRadius(mark * 0.22f),
            )
        }
    }
}

/** Entry row inside a dashed frame; tapping it calls [onOpen]. */
@Composable
fun SendToPhoneEntry(onOpen: () -> Unit) {
    val colors = LocalOneBColors.current
    // Modifier order matters. The frame and the click target come before padding, so both span the
    // full row. The text sits 12dp inside them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // With no size or offset given, the rectangle covers the whole area. Its 1dp
                // stroke is centred on the edge, with dashes 4dp on and 3dp off.
                drawRoundRect(
                    color = colors.stroke,
                    cornerRadius = CornerRadius(8.dp.toPx()),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
                        ),
                    ),
                )
            }
            .clickable(onClick = onOpen)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(text = "Send to Phone")
        Text(
            text = "QR code to connect your phone.",
            color = colors.subtext,
        )
    }
}
