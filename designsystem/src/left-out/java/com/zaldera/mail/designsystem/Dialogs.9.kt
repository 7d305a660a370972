/*
 * Renders one floating toast card inside AnimatedVisibility, with its sizes, colours, fonts and
 * shadow taken from design tokens. The optional single action is placed ahead of the listed
 * actions, and each action becomes a text link with its own hover and press background. When
 * autoHide is on, one Animatable drives both the timer that calls onDismiss and the bar drawn
 * along the card's bottom edge. Hovering pauses that timer, and leaving resumes it with only the
 * time still left. The dismiss button calls the same onDismiss.
 */
package com.zaldera.mail.designsystem

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.icons.FluentIcons

/* ------------------------------ single toast (shell) ------------------------------ */

/**
 * A single floating toast, shown while [visible] is true: an icon tinted by [tone], the
 * message [text], an optional [detail] line, the action buttons and a dismiss button.
 * With [autoHide] a progress bar runs along the bottom edge of the card.
 */
@Composable
internal fun OneBToast(
    visible: Boolean,
    text: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    dismissLabel: String = "Close",
    tone: OneBTone = OneBTone.Neutral,
    detail: String? = null,
    actions: List<ToastAction> = emptyList(),
    autoHide: Boolean = true,
) {
    val t = tokens().toast
    val colors = tokens().colors
    val dt = tokens().dialog
    val shape = RoundedCornerShape(t.cornerRadius)
    // The emphasis weight is SemiBold only when the tokens define a semibold value, otherwise
    // Bold; titles and action labels both use it.
    val strong = if (tokens().semibold != null) FontWeight.SemiBold else FontWeight.Bold
    val family = tokens().sansFont
    // The single action given by label and callback comes before the listed ones.
    val allActions = if (actionLabel != null && onAction != null) {
        listOf(ToastAction(actionLabel, onAction)) + actions
    } else {
        actions
    }
    AnimatedVisibility(visible = visible, modifier = modifier) {
        // The hover state is read from the same source that the card's hoverable modifier reports
        // to, and it serves as a key of the auto-hide effect.
        val hover = rememberSource()
        val hovered by hover.collectIsHoveredAsState()
        // Progress of the auto-hide clock, restarted for every new text.
        val progress = remember(text) { Animatable(0f) }
        if (autoHide) {
            // Re-keyed on hover, so hovering cancels the running clock and leaving resumes it.
            LaunchedEffect(text, hovered) {
                if (!hovered) {
                    // Only the unused share of the duration is scheduled, so the bar keeps the
                    // same linear speed across pauses. For example, with a 5000 ms duration and
                    // the bar at 0.4 when hover ends, it runs the last 0.6 in 3000 ms.
                    val remaining = ((1f - progress.value) * t.durationMillis).toInt()
                    // If hover restarts the effect while this suspends, the animation is cancelled
                    // at its current value and onDismiss below is skipped. Only a run that reaches
                    // 1 goes on to dismiss.
                    progress.animateTo(1f, tween(durationMillis = remaining, easing = LinearEasing))
                    onDismiss()
                }
            }
        }
        // The margin comes first, so the shadow and background are drawn inside it, and only the
        // card area counts for hover.
        Box(
            Modifier
                .padding(t.margin)
                .width(t.width)
                .hoverable(hover)
                .dialogShadow(if (colors.isDark) dt.shadowDark else dt.shadowLight, t.cornerRadius)
                .background(colors.bgCard, shape),
        ) {
            Row(Modifier.padding(start = 16.dp, end = 10.dp, top = 14.dp, bottom = 14.dp)) {
                // Tones whose icon() returns null show the filled checkmark instead.
                val glyph = tone.icon() ?: FluentIcons.checkmarkCircleFilled
                // Neutral and Info share the accent tint, and the other tones map to the success,
                // warning and danger colours.
                val glyphTint = when (tone) {
                    OneBTone.Neutral, OneBTone.Info -> colors.accentText
                    OneBTone.Success -> colors.success
                    OneBTone.Warning -> colors.warning
                    OneBTone.Error -> colors.danger
                }
                OneBIcon(glyph, null, Modifier.padding(top = 1.dp), t.iconSize, glyphTint)
                Spacer(Modifier.width(12.dp))
                // The text column takes all the width left over, so the dismiss button stays at
                // the trailing edge however long the text is.
                Column(Modifier.weight(1f)) {
                    OneBText(
                        text,
                        style = TextStyle(
                            fontSize = t.titleSize,
                            fontWeight = strong,
                            fontFamily = family,
                            lineHeight = t.titleLine,
                        ),
                        color = colors.text,
                        maxLines = 3,
                    )
                    if (detail != null) {
                        OneBText(
                            detail,
                            Modifier.padding(top = 2.dp),
                            style = TextStyle(fontSize = t.detailSize, fontFamily = family, lineHeight = t.detailLine),
                            color = colors.text3,
                            maxLines = 3,
                        )
                    }
                    if (allActions.isNotEmpty()) {
                        Row(
                            Modifier.padding(top = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            for (a in allActions) {
                                // Each action link has its own interaction source and state, so
                                // hover and press tint only the link under the pointer.
                                val source = rememberSource()
                                val state = rememberInteraction(source)
                                // The background blends from transparent to the hover or pressed
                                // colour as the shared source reports interactions. Because the
                                // padding comes after the click modifier, both the tinted area and
                                // the click target include it.
                                OneBText(
                                    a.label,
                                    Modifier
                                        .background(
                                            state.blend(Color.Transparent, colors.bgHover, colors.bgPressed),
                                            OneBShapes.m,
                                        )
                                        .fluentClickable(source = source, onClick = a.onClick)
                                        .padding(horizontal = 4.dp, vertical = 2.dp),
                                    style = TextStyle(fontSize = t.titleSize, fontWeight = strong, fontFamily = family, lineHeight = t.titleLine),
                                    color = colors.accentText,
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.width(8.dp))
                // The dismiss button and the finished auto-hide timer end in the same onDismiss
                // call.
                OneBIconButton(
                    icon = FluentIcons.dismiss,
                    label = dismissLabel,
                    onClick = onDismiss,
                    buttonSize = 28.dp,
                    iconSize = 16.dp,
                    tint = colors.text3,
                    hoverTint = colors.text,
                )
            }
            // The bar reads progress only during drawing, so each animation frame redraws the bar
            // without recomposing the toast.
            if (autoHide) {
                // Auto-hide progress bar along the bottom edge of the card.
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth()
                        .height(2.dp)
                        .drawBehind {
                            // The width scales with progress, so a 300 px track at 0.5 fills 150
                            // px. A corner radius of half the height rounds both ends of the bar.
                            drawRoundRect(
                                color = colors.accentText,
                                size = size.copy(width = size.width * progress.value),
                                cornerRadius = CornerRadius(size.height / 2),
                            )
                        }
                )
            }
        }
    }
}
