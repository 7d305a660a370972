package com.zaldera.mail.ui.settings

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme

// Animated pulse, spinner and progress indicators of the SendToPhone screen.
@Composable
private fun Pulse() {
    val c: OneBColors = OneBTheme.colors
    val t = rememberInfiniteTransition(label = "dx1Pulse")
    val k by t.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart),
        label = "dx1PulseK",
    )
    // drawBehind comes before background, so the ring is painted under the solid dot.
    Box(
        modifier = Modifier
            .size(8.dp)
            .drawBehind {
                // Ring diameter grows from 8dp to 26dp while alpha fades from 0.35 to 0; at k =
                // 0.5 it is 17dp at 0.175 alpha. drawCircle takes a radius, hence r / 2.
                val r = (8 + k * 18).dp.toPx()
                drawCircle(c.accent.copy(alpha = 0.35f * (1f - k)), radius = r / 2, center = Offset(size.width / 2, size.height / 2))
            }
            .background(c.accent, CircleShape)
    )
}

@Composable
private fun Spinner(size: Dp) {
    val c: OneBColors = OneBTheme.colors
    val t = rememberInfiniteTransition(label = "dx1Spin")
    val a by t.animateFloat(0f, 360f, infiniteRepeatable(tween(800, easing = LinearEasing)), label = "dx1SpinA")
    Canvas(Modifier.size(size)) {
        drawArc(c.borderHi, 0f, 360f, false, style = Stroke(2.5f * density, cap = StrokeCap.Round))
        // Inset by half the stroke width so the stroke stays inside the canvas; the 110° arc makes
        // one full turn every 800ms.
        drawArc(
            c.accent, a, 110f, false,
            topLeft = Offset(2.5f * density / 2, 2.5f * density / 2),
            size = Size(this.size.width - 2.5f * density, this.size.height - 2.5f * density),
            style = Stroke(2.5f * density, cap = StrokeCap.Round),
        )
    }
}

@Composable
private fun Progress() {
    val c: OneBColors = OneBTheme.colors
    val t = rememberInfiniteTransition(label = "dx1Prog")
    val k by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1400, easing = LinearEasing)), label = "dx1ProgK")
    Box(
        Modifier
            .padding(top = 18.dp, bottom = 10.dp)
            .size(width = 300.dp, height = 4.dp)
            .background(c.bgPressed, OneBShapes.s)
            .drawBehind {
                // a band of accent sliding across
                val w = size.width
                val bandW = w * 0.2f
                // The band starts one band-width left of the bar and ends at its right edge, so it
                // slides fully in and out. For w = 300dp, bandW = 60dp and x runs from -60dp to
                // 300dp.
                val x = (k * (w + bandW)) - bandW
                drawRect(c.accent, topLeft = Offset(x, 0f), size = Size(bandW, size.height))
            }
    )
}
