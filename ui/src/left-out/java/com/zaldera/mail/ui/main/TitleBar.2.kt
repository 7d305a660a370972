/*
 * Lays out a title bar's three slots and provides a sync button that spins when clicked.
 * TitleLayout measures the left, centre and right content with one remembered policy and caps the
 * centre at 600dp. SyncButton calls the caller's handler first, then restarts a one-turn rotation
 * of its glyph.
 */
package com.zaldera.mail.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBTooltip
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_tip_sync
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
private fun TitleLayout(
    leftPad: Int,
    left: @Composable () -> Unit,
    center: @Composable () -> Unit,
    right: @Composable () -> Unit,
) {
    // `leftPad` shifts the left group and the centre slot to the right.
    val measurer = remember(leftPad) { MultiContentMeasurePolicy { ms, c ->
        val lefts = ms[0]; val controlCs = ms[1]; val rights = ms[2]
        val lpad = leftPad.dp.roundToPx()
        val width = c.maxWidth - lpad
        // Example at density 1: maxWidth 1000, leftPad 80 gives width 920, cw 600 and center 160,
        // so the left group starts at 80 and the centre starts at 240.
        val cw = width.coerceAtMost(600.dp.roundToPx())
        // Centre the search slot in the space right of the left padding.
        val center = (width - cw) / 2
        val h = c.maxHeight
        // Zeroed minimums let the right group take its natural size; it is then placed flush right
        // and centred vertically.
        val rightP = rights.first().measure(c.copy(minWidth = 0, minHeight = 0, maxHeight = h))
        // The left group fills the full bar height but may be no wider than the gap before the
        // centre slot.
        val leftP = lefts.first().measure(
            c.copy(minWidth = 0, maxWidth = center.coerceAtLeast(0), minHeight = h, maxHeight = h),
        )
        // The centre width is fixed at exactly cw; its height is free and centred vertically on
        // placement.
        val centerP = controlCs.first().measure(
            c.copy(minWidth = cw, maxWidth = cw, minHeight = 0),
        )
        layout(c.maxWidth, h) {
            leftP.place(lpad, 0)
            centerP.place(lpad + center, (h - centerP.height) / 2)
            rightP.place(c.maxWidth - rightP.width, (h - rightP.height) / 2)
        }
    } }
    // The list order must match the ms indices 0, 1 and 2 used in the policy.
    Layout(listOf(left, center, right), Modifier.fillMaxSize(), measurer)
}

@Composable
private fun SyncButton(onClick: () -> Unit) {
    val rot = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val colors = OneBTheme.colors
    val source = rememberSource(); val st = rememberInteraction(source)
    OneBTooltip(stringResource(Res.string.main_tip_sync), shortcut = "F9") { Box(
        Modifier.titleControlHover(source, colors.tg2).clickable(source, indication = null, onClick = {
            onClick()
            scope.launch {
                // Snapping back to 0 makes every click give a full turn, even if a spin is still
                // running.
                rot.snapTo(0f)
                rot.animateTo(360f, tween(900, easing = FastOutSlowInEasing))
            }
        }).padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        // Reading rot.value here updates the rotation on each animation frame.
        Text("⟳", color = controlContentArgb(
            st, colors.tg1, colors.tg0, colors.onPrim, colors.tg0,
        ).toColor(), fontSize = oneBSizes.fontIcon, modifier = Modifier.rotate(rot.value))
    } }
}
