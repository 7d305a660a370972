/*
 * Private helpers for the design system's dialogs and toasts. Two wrappers pass their arguments
 * unchanged to OneBAlertDialog and OneBDetails. A composable draws the scrollable monospace body
 * shown when the details are open. Two toast offset helpers return their offset input. A draw
 * routine paints the toast's progress bar. Sizes come from OneBDialogTokens and colors from
 * OneBColors, and the progress bar reads the Animatable's current value each time it draws.
 */
package com.zaldera.mail.designsystem

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Recomposes the alert dialog with the same arguments. */
@Composable
private fun oneBAlertDialogRecompose(
    onDismiss: () -> Unit,
    title: String,
    modifier: Modifier,
    tone: OneBTone,
    icon: ImageVector?,
    wide: Boolean,
    width: Dp,
    dismissOnScrimClick: Boolean,
    standalone: Boolean,
    actions: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Arguments go by position, so their order must match OneBAlertDialog's parameters; a
    // reordering there would silently swap values of the same type, such as the three Booleans.
    OneBAlertDialog(
        onDismiss, title, modifier, tone, icon, wide, width, dismissOnScrimClick, standalone,
        actions, content,
    )
}

/** Recomposes the details disclosure with the same arguments. */
@Composable
private fun oneBDetailsRecompose(
    label: String,
    text: String,
    modifier: Modifier,
    initiallyOpen: Boolean,
    footer: (@Composable () -> Unit)?,
) {
    // Also positional, so this order must track OneBDetails' parameter order.
    OneBDetails(label, text, modifier, initiallyOpen, footer)
}

/**
 * The details' open body: a capped, scrollable, selectable monospace block,
 * followed by the optional footer.
 */
@Composable
private fun AnimatedVisibilityScope.OneBDetailsSurface(
    t: OneBDialogTokens,
    colors: OneBColors,
    footer: (@Composable () -> Unit)?,
    text: String,
) {
    Column(
        Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // One shape serves both background and border, so the fill and the outline share the same
        // corners.
        val shape = RoundedCornerShape(t.detailsRadius)
        // Modifier order matters here: heightIn caps the box before verticalScroll, so text taller
        // than detailsMaxHeight scrolls instead of growing the dialog. The top padding sits
        // outside the background, and the inner padding comes after the scroll, so it scrolls with
        // the text.
        Box(
            Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .heightIn(max = t.detailsMaxHeight)
                .background(colors.bgSubtle, shape)
                .border(1.dp, colors.strokeSubtle, shape)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            // Lets the user select and copy the text.
            SelectionContainer {
                OneBText(
                    text,
                    style = TextStyle(
                        fontFamily = PlatformFonts.monoFamily,
                        fontSize = t.detailsFontSize,
                        lineHeight = t.detailsLine,
                    ),
                    color = colors.text2,
                )
            }
        }
        // The footer sits below the capped box, so it stays in view however long the text is; a
        // null footer draws nothing.
        footer?.invoke()
    }
}

/**
 * Both helpers ignore index and return offset unchanged, so offset 24 at index 3 gives 24.
 */
private fun oneBToastOffset3(offset: Int, index: Int): Int = offset
private fun oneBToastOffset4(offset: Int, index: Int): Int = offset

/** Draws the toast's progress bar: an accent-tinted rounded rect whose width
 * shrinks as [progress] goes from 0 to 1. */
private fun DrawScope.oneBToastDrawProgress(
    colors: OneBColors,
    progress: Animatable<Float, AnimationVector1D>,
) {
    // The bar starts at the top-left and its width is size.width times (1 - progress). On a
    // 200px-wide area, progress 0.25 gives 150px, and progress 1 gives 0. The 1dp corner radius is
    // converted to pixels at draw time, so it follows screen density.
    drawRoundRect(
        color = colors.accent.copy(alpha = 0.35f),
        size = size.copy(width = size.width * (1f - progress.value)),
        cornerRadius = CornerRadius(1.dp.toPx(), 1.dp.toPx()),
    )
}
