package com.zaldera.mail.ui.settings

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBMotion

private fun progressOf(k: State<Float>): Float = k.value

/**
 * sx and sy are ±1 and pick which corner is drawn. For example, 1 and 1 draw top-left, with arms
 * of length l and rounding of radius r.
 */
private fun DrawScope.qrBoxCorner(c: Color, w: Float, l: Float, r: Float, x: Float, y: Float, sx: Float, sy: Float) {
    val path = Path().apply {
        moveTo(x, y + sy * l)
        lineTo(x, y + sy * r)
        quadraticTo(x, y, x + sx * r, y)
        lineTo(x + sx * l, y)
    }
    drawPath(path, c, style = Stroke(w, join = StrokeJoin.Round))
}

private fun DisposableEffectScope.sendToPhonePageEffect(st: SendToPhoneState): DisposableEffectResult {
    // A debug shot other than "entry" or "waiting" jumps straight to that page;
    // otherwise the flow starts normally.
    val shot = getDx1Shot()
    if (shot == null || shot == "entry" || shot == "waiting") st.start()
    else debugShot(st, shot)
    return onDispose { st.stop() }
}

private fun mainCardDivider(colors: OneBColors, drawBehind: DrawScope) {
    // Centring the 1 px stroke at height - 0.5 keeps it between height - 1 and height, inside the
    // bottom edge.
    drawBehind.drawLine(colors.strokeSubtle, Offset(0f, drawBehind.size.height - 0.5f),
        Offset(drawBehind.size.width, drawBehind.size.height - 0.5f), strokeWidth = 1f)
}
/**
 * Clearing the file only restarts the flow when the state is in FILE mode; other modes are left as
 * they are.
 */
private fun mainCardFileChanged(st: SendToPhoneState, file: Boolean) { if (file) st.showFile() else if (st.mode == SendToPhoneState.Mode.FILE) st.start() }
/**
 * Ignores fullHeight: incoming content always starts 6 px below its final place, so it gets a
 * small nudge whatever its size.
 */
private fun mainCardSlideOffset(fullHeight: Int): Int { return 6 }

private fun mainCardTransition(motion: OneBMotion, contextOfTransition: AnimatedContentTransitionScope<*>): ContentTransform { return (
                    fadeIn(tween(motion.gentle)) +
                        slideInVertically(tween(motion.gentle), ::mainCardSlideOffset)
                ) togetherWith fadeOut(tween(motion.fast))
}
