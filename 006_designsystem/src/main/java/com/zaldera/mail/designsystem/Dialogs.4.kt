package com.zaldera.mail.designsystem

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zaldera.mail.designsystem.icons.FluentIcons

/**
 * `<OneBDetails>` -- collapsible section with a chevron toggle row.
 *
 * Manages its own open state, starting from `initiallyOpen`. Toggling rotates the chevron
 * 0deg->90deg over `OneBMotion.gentle`; the body animates vertically with a height + fade reveal.
 *
 * The header row is a pressable area that paints the hover and pressed backgrounds.
 *
 * @param label the section label.
 * @param text the body text shown when the section is open.
 * @param initiallyOpen whether the section starts expanded (collapsed by default).
 * @param footer optional content shown below the body text.
 */
@Composable
fun OneBDetails(
    label: String,
    text: String,
    modifier: Modifier = Modifier,
    initiallyOpen: Boolean = false,
    footer: (@Composable () -> Unit)? = null,
) {
    val t = LocalOneBDialogTokens.current
    val colors = OneBTheme.colors
    // The initial value is read only on first composition, so a later change to initiallyOpen does
    // not reopen or close a section that is already shown; only header taps flip it.
    val openState = remember { mutableStateOf(initiallyOpen) }
    // Chevron rotation fraction: 0 -> closed (pointing right), 1 -> open (rotated 90deg down).
    val rot = animateFraction(
        openState.value,
        OneBTheme.motion.gentle,
        "details",
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row -- the pressable toggle.
        val headerSource = rememberSource()
        // Built from the same source that fluentClickable receives below, so the blended
        // background follows that row's own hover and press.
        val headerState = rememberInteraction(headerSource)
        // Order matters: background and the click target come before the padding, so the hover or
        // pressed fill and the tappable area span the whole 30dp row, while the padding only
        // insets the chevron and label.
        val headerMod = Modifier
            .height(
                30.dp,
            )
            .background(
                color = blend(
                    target = headerState,
                    rest = Color.Transparent,
                    hover = colors.bgHover,
                    pressed = colors.bgPressed,
                ),
                shape = OneBShapes.m,
            )
            .fluentClickable(source = headerSource) { openState.value = !openState.value }
            .padding(start = 4.dp, end = 8.dp)
        Row(
            modifier = headerMod,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The angle tracks the animated fraction, so halfway through a toggle (rot = 0.5) the
            // chevron sits at 45deg.
            OneBIcon(
                icon = FluentIcons.chevronRight,
                modifier = Modifier
                    .rotate(
                        90f * rot,
                    ),
                sizeDp = 14.dp,
                tint = colors.text2,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(6.dp))
            // Shares the body's size and line height, so label and body text differ only in
            // weight.
            OneBText(
                text = label,
                style = OneBTheme.typography.body.copy(
                    fontSize = t.bodySize,
                    fontWeight = OneBTheme.typography.strong,
                    lineHeight = t.bodyLine,
                ),
                color = colors.text2,
            )
        }
        // Body -- animates in below the header.
        AnimatedVisibility(
            visible = openState.value,
            enter = expandVertically(
                animationSpec = tween(
                    durationMillis = OneBTheme.motion.gentle,
                    easing = OneBMotion.decelerate,
                ),
            ) + fadeIn(animationSpec = tween(durationMillis = OneBTheme.motion.gentle)),
            exit = shrinkVertically(
                animationSpec = tween(
                    durationMillis = OneBTheme.motion.normal,
                    easing = OneBMotion.accelerate,
                ),
            ) + fadeOut(animationSpec = tween(durationMillis = OneBTheme.motion.normal)),
        ) {
            // Text and footer share one Column so they expand, shrink and fade as a single block;
            // with a null footer only the text is revealed.
            Column {
                // Body text -- Body, text2.
                OneBText(
                    text = text,
                    style = OneBTheme.typography.body.copy(
                        fontSize = t.bodySize,
                        lineHeight = t.bodyLine,
                    ),
                    color = colors.text2,
                )
                // Optional footer goes below the text.
                footer?.invoke()
            }
        }
    }
}
