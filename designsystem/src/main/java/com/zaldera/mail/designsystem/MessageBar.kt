/*
 * Shows an inline message bar that animates in and out as `visible` changes. The tone picks the
 * bar's three colours and its default icon. The bar's row holds the icon, a bold title with an
 * optional dimmed detail, any caller-supplied actions and an optional dismiss button. Colours and
 * motion timings are read from OneBTheme, and reduced motion makes the entrance instant while the
 * exit keeps its theme-defined durations.
 */
package com.zaldera.mail.designsystem

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.icons.FluentIcons

/**
 * Fluent Message Bar equivalent — a lightweight inline message with a tinted
 * background and a soft outline, with a little breathing room below it.
 *
 * Motion: a subtle fade and slide-in entrance (instant when motion is reduced)
 * and a shrink-and-fade exit.
 */
enum class OneBMessageBarTone { Warning, Info, Error }

/**
 * Reads OneBTheme.colors, so it can only be called during composition, and it returns a fresh
 * MessageBarColors for the current light or dark state on each call.
 */
@Composable
fun OneBMessageBarTone.colors(): MessageBarColors {
    val c = OneBTheme.colors
    return when (this) {
        // Warning and Error use fixed light and dark palettes, while Info follows the theme
        // accent.
        OneBMessageBarTone.Warning -> if (c.isDark) MessageBarColors(
            Color(0xFF2B261C), Color(0xFF4D4029), Color(0xFFF2C05C)
        ) else MessageBarColors(
            Color(0xFFFFF8EC), Color(0xFFF2DDB6), Color(0xFFB25E00)
        )
        // The outline is the accent at 22% opacity, so Info follows both the accent hue and the
        // light or dark switch without fixed values.
        OneBMessageBarTone.Info -> MessageBarColors(
            c.accentTint, c.accent.copy(alpha = 0.22f), c.accentText
        )
        OneBMessageBarTone.Error -> if (c.isDark) MessageBarColors(
            Color(0xFF2E1E1F), Color(0xFF55302F), Color(0xFFFF8A80)
        ) else MessageBarColors(
            Color(0xFFFDF3F4), Color(0xFFF2CACE), Color(0xFFC42B1C)
        )
    }
}

/**
 * The default icon is worked out from `tone`, so passing only a tone also changes the icon, and an
 * explicit `icon` overrides that choice.
 */
@Composable
fun OneBMessageBar(
    visible: Boolean,
    title: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
    tone: OneBMessageBarTone = OneBMessageBarTone.Warning,
    icon: ImageVector = when (tone) {
        OneBMessageBarTone.Warning -> FluentIcons.warning
        OneBMessageBarTone.Info -> FluentIcons.info
        OneBMessageBarTone.Error -> FluentIcons.errorCircle
    },
    onDismiss: (() -> Unit)? = null,
    dismissLabel: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val motion = OneBTheme.motion
    // Turns the 6 dp slide distance into whole pixels, so at density 2.0 it is 12 px and the bar
    // starts 12 px above its resting place.
    val dy = with(LocalDensity.current) { 6.dp.roundToPx() }
    // The entrance lasts 280 ms, or 0 when motion is reduced, while the exit always uses
    // motion.gentle and motion.normal. Shrinking toward the top collapses the bar upward, so
    // content below moves up as it leaves.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(tween(if (motion.reduced) 0 else 280, easing = OneBMotion.EasyEase)) +
            slideInVertically(
                animationSpec = tween(
                    if (motion.reduced) 0 else 280,
                    easing = OneBMotion.Decelerate
                ),
                initialOffsetY = remember(dy) { { -dy } },
            ),
        exit = shrinkVertically(
            tween(motion.gentle, easing = OneBMotion.Decelerate),
            shrinkTowards = Alignment.Top,
        ) + fadeOut(tween(motion.normal)),
    ) {
        // Computed inside the animated content, so the colours are only resolved while the bar is
        // shown or animating.
        val colors = tone.colors()
        val c = OneBTheme.colors
        // Modifier order matters here: the first 10 dp of bottom padding lies outside the
        // background and border, giving space below the bar, and the last padding insets the
        // content inside the outline.
        Row(
            modifier = Modifier
                .padding(bottom = 10.dp)
                .fillMaxWidth()
                .defaultMinSize(minHeight = 48.dp)
                .background(colors.background, OneBShapes.xl)
                .border(1.dp, colors.stroke, OneBShapes.xl)
                .padding(start = 14.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OneBIcon(icon, null, size = 20.dp, tint = colors.icon)
            Spacer(Modifier.width(12.dp))
            // The weight makes the text take all leftover width, which pushes actions and the
            // dismiss button to the end edge, and the text is cut off after two lines.
            OneBText(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = c.text, fontWeight = OneBTheme.typography.strong)) {
                        append(title)
                    }
                    // A null or blank detail adds nothing, so a title-only bar has no trailing
                    // spaces.
                    if (!detail.isNullOrBlank()) {
                        withStyle(SpanStyle(color = c.text3)) {
                            // The two spaces sit inside the dimmed span and separate the detail
                            // from the bold title.
                            append("  ")
                            append(detail)
                        }
                    }
                },
                style = OneBTheme.typography.body,
                modifier = Modifier.weight(1f),
                maxLines = 2,
            )
            Spacer(Modifier.width(12.dp))
            // Actions run in RowScope, so callers can use row modifiers such as weight or align,
            // and an empty lambda leaves only the 12 dp spacer.
            actions()
            // The dismiss button and its spacer appear only when a handler is given.
            if (onDismiss != null) {
                Spacer(Modifier.width(8.dp))
                OneBIconButton(
                    icon = FluentIcons.dismiss,
                    contentDescription = dismissLabel,
                    onClick = onDismiss,
                    size = 32.dp,
                    iconSize = 16.dp,
                    tint = c.text2,
                    hoverTint = c.text,
                )
            }
        }
    }
}

/** Convenience button for message-bar actions. */
@Composable
fun OneBMessageBarButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, style: OneBButtonStyle = OneBButtonStyle.Standard) {
    // Appends 2 dp of vertical padding after the caller's modifier, so every action button keeps
    // the same spacing inside the bar.
    OneBButton(text, onClick, modifier = modifier.padding(vertical = 2.dp), style = style)
}
