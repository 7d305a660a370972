/*
 * Compose dialog pieces: a host that keeps showing a dialog's last value for a short time after
 * the value is cleared, and an alert dialog with a title row, a scrolling body with edge fades and
 * a row of actions. OneBDialogHost tells its content through LocalOneBDialogVisible whether the
 * value is still present, so the content can react while it lingers. OneBAlertDialog reads sizing
 * tokens and theme values, sets its width unless it is standalone, and passes everything to
 * OneBAlertDialogContent inside OneBDialog. dialogAction gives action controls the token minimum
 * width.
 */
package com.zaldera.mail.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.dialog
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.delay

/** False while the content of [OneBDialogHost] is still shown after its value turned null. */
public val LocalOneBDialogVisible: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

@Composable
public fun <T : Any> OneBDialogHost(
    value: T?,
    content: @Composable (T) -> Unit,
) {
    // Holds the last non-null value until 170 ms after value becomes null.
    var held by remember { mutableStateOf<T?>(null) }
    // Assigned during composition, so while the dialog is open the content always gets the newest
    // non-null value.
    if (value != null) held = value
    // When both value and held are null, nothing is composed and no effect is started.
    val current = held ?: return

    val wasOpen = value != null
    // Content sees false here only during the lingering phase after value has become null.
    CompositionLocalProvider(LocalOneBDialogVisible provides wasOpen) {
        content(current)
    }

    // If value turns null and then becomes B within 100 ms, this branch leaves composition. That
    // cancels the pending delay, so held is not cleared and B is shown. Only an uninterrupted 170
    // ms with a null value removes the content.
    if (!wasOpen) {
        LaunchedEffect(Unit) {
            delay(170L)
            held = null
        }
    }
}

@Composable
public fun OneBAlertDialog(
    onDismiss: () -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    tone: OneBTone? = OneBTone.Neutral,
    icon: ImageVector? = null,
    wide: Boolean = false,
    width: Dp = if (wide) LocalOneBDialogTokens.current.wideWidth else LocalOneBDialogTokens.current.width,
    dismissOnScrimClick: Boolean = true,
    standalone: Boolean = false,
    actions: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val tokens = LocalOneBDialogTokens.current
    val colors = OneBTheme.colors
    // The title takes its font family from title3 and its weight from the theme's strong weight.
    val dialogFamily = OneBTheme.typography.title3.fontFamily
    val titleWeight = OneBTheme.typography.strong

    // In standalone mode the caller's modifier is passed through unchanged, and no token width is
    // applied.
    val contentModifier = if (standalone) {
        modifier
    } else {
        modifier
            .width(width)
            .widthIn(min = tokens.minWidth, max = tokens.maxWidth)
    }

    OneBDialog(
        onDismiss = onDismiss,
        modifier = contentModifier,
        dismissOnScrimClick = dismissOnScrimClick,
        standalone = standalone,
    ) {
        OneBAlertDialogContent(
            tokens = tokens,
            icon = icon,
            tone = tone,
            colors = colors,
            actions = actions,
            title = title,
            titleWeight = titleWeight,
            family = dialogFamily,
            content = content,
        )
    }
}

@Composable
private fun BoxScope.OneBAlertDialogContent(
    tokens: OneBDialogTokens,
    icon: ImageVector?,
    tone: OneBTone?,
    colors: OneBColors,
    actions: @Composable RowScope.() -> Unit,
    title: String,
    titleWeight: FontWeight,
    family: FontFamily?,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(tokens.padding)
            .semantics { dialog() },
        verticalArrangement = Arrangement.spacedBy(tokens.gap),
    ) {
        val scrollState = rememberScrollState()
        // Copied from the scroll state on each composition, so the fades below recompose when
        // scrolling changes which edges have more content.
        var canScrollForward by remember { mutableStateOf(false) }
        var canScrollBackward by remember { mutableStateOf(false) }
        canScrollForward = scrollState.canScrollForward
        canScrollBackward = scrollState.canScrollBackward

        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(IconSize.controlGap),
        ) {
            // The icon is optional and has no content description. Its tint follows the tone.
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = resolveOneBToneContentColor(tone),
                    modifier = Modifier.size(IconSize.action),
                )
            }
            Text(
                text = title,
                style = OneBTheme.typography.title3,
                color = colors.text,
                modifier = Modifier.weight(1f),
                fontFamily = family,
                fontWeight = titleWeight,
            )
        }

        // Weight without fill lets the body shrink to whatever height the title and actions leave,
        // but never grow past its content. Long content then scrolls while the title and actions
        // stay visible.
        Box(modifier = Modifier.weight(1f, fill = false)) {
            Column(
                verticalArrangement = Arrangement.spacedBy(tokens.gap),
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState),
            ) {
                content()
            }

            // matchParentSize lays the fades over the scrolling column without changing the Box's
            // size. The top fade shows after scrolling down, and the bottom fade shows while more
            // content lies below.
            OneBScrollEdgeFades(
                showStart = canScrollBackward,
                showEnd = canScrollForward,
                modifier = Modifier.matchParentSize(),
            )
        }

        // Actions are pushed to the end edge, with actionGap between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(tokens.actionGap, Alignment.End),
        ) {
            actions()
        }
    }
}

/**
 * Composable because it reads the minimum width from the current dialog tokens.
 */
@Composable
public fun Modifier.dialogAction(): Modifier = widthIn(min = LocalOneBDialogTokens.current.actionMinWidth)
