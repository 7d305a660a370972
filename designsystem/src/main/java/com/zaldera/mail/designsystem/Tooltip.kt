/*
 * Wraps content in a hover tooltip that appears after a 550 ms delay just below the component.
 * When the text is null or empty, or LocalTooltipsEnabled is false, it renders a plain Box
 * instead. The public composable chooses between these two paths and passes the text and optional
 * hint to the private TooltipBox. TooltipBox draws the themed card and plays a fade-and-slide
 * enter animation each time it enters composition.
 */
package com.zaldera.mail.designsystem

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/** Whether tooltips are shown; enabled by default. */
val LocalTooltipsEnabled = compositionLocalOf { true }

/**
 * Thin wrapper: only renders TooltipArea when both enabled AND has content.
 * Otherwise the content is rendered inside a plain [Box] with [modifier].
 */
@Composable
fun OneBTooltip(
    text: String?,
    modifier: Modifier = Modifier,
    hint: String? = null,
    content: @Composable () -> Unit,
) {
    // A null or empty text skips the tooltip just as a disabled local does, and the Box still
    // applies the modifier so layout is the same on both paths.
    if (text.isNullOrEmpty() || !LocalTooltipsEnabled.current) {
        Box(modifier = modifier) { content() }
        return
    }

    // Alignment and anchor are both BottomCenter, and with the 6 dp downward offset this centres
    // the tooltip just under the component's bottom edge.
    TooltipArea(
        tooltip = {
            TooltipBox(text = text, hint = hint)
        },
        modifier = modifier,
        delayMillis = 550,
        tooltipPlacement = TooltipPlacement.ComponentRect(
            alignment = Alignment.BottomCenter,
            anchor = Alignment.BottomCenter,
            offset = DpOffset(0.dp, 6.dp),
        ),
        content = content,
    )
}

@Composable
private fun TooltipBox(text: String, hint: String?) {
    val colors = OneBTheme.colors
    val motion = OneBTheme.motion
    // Starts hidden and is immediately targeted visible so the enter animation plays.
    val state = remember { MutableTransitionState(false) }
    // Setting targetState on every recomposition keeps it true, so only the first change from
    // false starts the enter transition.
    state.targetState = true
    // The fade and the slide share the motion.normal duration but use different easings, and the
    // slide begins 2 px below its resting position.
    AnimatedVisibility(
        visibleState = state,
        enter = fadeIn(
            animationSpec = tween(
                durationMillis = motion.normal,
                easing = OneBMotion.EasyEase,
            ),
        ) + slideInVertically(
            animationSpec = tween(
                durationMillis = motion.normal,
                easing = OneBMotion.Decelerate,
            ),
            initialOffsetY = { 2 },
        ),
    ) {
        // The first 8 dp padding comes before the shadow, background and border, so those draw
        // inset from the tooltip's bounds, while the later padding spaces the text from the
        // border.
        Row(
            modifier = Modifier
                .padding(8.dp)
                .fluentShadow(OneBElevation.Sh8, dark = colors.isDark, cornerRadius = 4.dp)
                .background(colors.bgCard, OneBShapes.m)
                .border(1.dp, colors.strokeSubtle, OneBShapes.m)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            OneBText(
                text = text,
                style = OneBTheme.typography.caption,
                color = colors.text,
                maxLines = 1,
            )
            // The hint appears only when it is non-empty, after a 6 dp gap and in the dimmer text3
            // colour, and like the label it is limited to one line.
            if (!hint.isNullOrEmpty()) {
                Spacer(Modifier.width(6.dp))
                OneBText(
                    text = hint,
                    style = OneBTheme.typography.caption,
                    color = colors.text3,
                    maxLines = 1,
                )
            }
        }
    }
}
