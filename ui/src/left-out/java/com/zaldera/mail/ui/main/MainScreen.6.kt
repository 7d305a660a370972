/*
 * Draws two private pieces of the main screen: a navigation rail icon button and the host of the
 * undo-send toast. The button picks its background, border and icon colors from whether it is
 * active and whether it is hovered, and it ignores hover when marked soon. The toast host reads
 * the request from MainState on each composition and passes its visibility to OneBToast. It sends
 * the toast's action to MailActions and its dismissal back into MainState.
 */
package com.zaldera.mail.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBTone
import com.zaldera.mail.designsystem.OneBToast
import com.zaldera.mail.designsystem.OneBTooltip
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.resources.M1_undo_sent
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_close
import com.zaldera.mail.ui.resources.main_cmd_undo
import org.jetbrains.compose.resources.stringResource

/** Icon button of the navigation rail; the label and hint are shown in its tooltip. */
@Composable
private fun RailButton(
    icon: ImageVector,
    label: String,
    hint: String,
    active: Boolean = false,
    soon: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = OneBTheme.colors
    val source = rememberSource()
    val st = rememberInteraction(source)

    OneBTooltip(
        tooltip = label,
        shortcutRaw = hint,
    ) {
        // A button marked soon never counts as hovered, so it keeps its resting colors. Any
        // positive hover value from the interaction state counts as hovered.
        val hovered = !soon && st.hover > 0f
        // Active wins over hover in all three choices, so an active button under the pointer keeps
        // surface3, the accent border and the accent tint.
        val bg =
            when {
                active -> colors.surface3
                hovered -> colors.surface5
                else -> colors.surface2
            }
        val borderColor =
            when {
                active -> colors.accent
                hovered -> colors.border1
                else -> Color.Transparent
            }
        val foreground =
            when {
                active -> colors.accent
                hovered -> colors.text1
                else -> colors.text2
            }

        // The same source feeds hoverable and clickable, so pointer hover reaches st. With
        // indication null, no default press effect is drawn.
        Box(
            modifier =
                Modifier.fillMaxWidth()
                    .padding(horizontal = SidebarTokens.railPadding, vertical = 2.dp)
                    .size(SidebarTokens.engulfSize)
                    .clip(RoundedCornerShape(8.dp))
                    .background(bg)
                    .border(1.dp, borderColor, RoundedCornerShape(8.dp))
                    .hoverable(source)
                    .semantics { contentDescription = label }
                    .clickable(interactionSource = source, indication = null, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own because the Box semantics already carry the
            // label, so assistive tools announce it only once.
            OneBIcon(icon = icon, contentDescription = null, tint = foreground)
        }
    }
}

/**
 * Undo-send toast host. The toast is visible while `state.undoSend` is set; the last request is
 * kept so the toast can still show it while it hides after `state.undoSend` is cleared.
 */
@Composable
private fun UndoSendHost(
    state: MainState,
    actions: MailActions,
) {
    // Survives recomposition and is only ever set to a non-null request, never cleared here. After
    // the first request, the toast therefore stays composed.
    var last by remember { mutableStateOf<UndoSendRequest?>(null) }
    val current = state.undoSend
    if (current != null) {
        last = current
    }
    // Until any request has arrived, nothing is composed at all.
    val shown = last ?: return
    // Visibility follows the live state, while the content comes from last. For example, once
    // undoSend turns null, visible is false but the previous subject and window still reach the
    // toast.
    val visible = current != null
    val message = stringResource(Res.string.M1_undo_sent)
    val subject = shown.subject
    val cmd = stringResource(Res.string.main_cmd_undo)
    val close = stringResource(Res.string.main_close)
    val tone = OneBTone.Info
    val icon = FluentIcons.send
    // The request's startMs and endMs travel together as the toast's durationWindow.
    val window = shown.startMs to shown.endMs
    // Keyed on actions, so the lambda keeps its identity across recompositions until actions
    // changes.
    val onUndo =
        remember(actions) {
            {
                actions.undoSend()
            }
        }
    val onClose =
        remember(state, shown) {
            {
                // Identity comparison: dismissing clears undoSend only while it still holds this
                // exact request, so a newer request set in the meantime is not wiped.
                if (state.undoSend === shown) {
                    state.undoSend = null
                }
                Unit
            }
        }
    OneBToast(
        visible = visible,
        message = message,
        onAction = onUndo,
        actionLabel = cmd,
        subject = subject,
        durationWindow = window,
        icon = icon,
        tone = tone,
        onDismiss = onClose,
        dismissLabel = close,
    )
}
