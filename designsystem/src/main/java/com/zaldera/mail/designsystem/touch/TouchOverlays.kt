/*
 * Compose overlays for touch screens: a snackbar host, a modal dialog and a bottom sheet, all
 * extensions on BoxScope so they place themselves inside the caller's Box. The snackbar host reads
 * the message from its state holder, keeps the last one on screen during the exit animation, and
 * runs a timer that dismisses it. The dialog and the sheet each draw the private scrim first and
 * their card second with the same visible flag, so the card sits above the scrim and both animate
 * together. Visibility belongs to the caller; these overlays only report a dismissal through
 * onDismiss.
 */
package com.zaldera.mail.designsystem.touch

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBElevation
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.fluentShadow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Bottom-centered snackbar host for [state]. Each message dismisses itself after its
 * duration and is announced politely to accessibility services; an optional action
 * button performs the action and clears the message.
 */
@Composable
fun BoxScope.TouchSnackbarHost(
    state: TouchSnackbarHostState,
    modifier: Modifier = Modifier,
    bottomPadding: Dp = 16.dp,
) {
    // A null message hides the bar; any non-null message makes it visible.
    val data = state.current
    // Keeps the last message so the exit animation still has something to draw.
    var shown by remember { mutableStateOf<SnackbarData?>(null) }
    // The write happens during composition, and shown is never set back to null, so it holds the
    // old message until a newer one replaces it.
    if (data != null) shown = data
    // Keyed on the message, so a new message cancels the pending wait and starts a fresh one. If
    // the message is cleared before the delay ends, the effect is cancelled and dismiss() is not
    // called.
    LaunchedEffect(data) {
        if (data != null) {
            // A message with durationMs = 4000 stays up four seconds before it is dismissed and
            // cleared.
            delay(data.durationMs)
            data.dismiss()
            // Passes this exact message rather than clearing outright, so the state holder gets
            // the message the timer was started for.
            state.clearIf(data)
        }
    }
    val motion = OneBTheme.motion
    // The bar enters from half its height below its place and leaves by a third of its height,
    // fading both ways.
    AnimatedVisibility(
        visible = data != null,
        modifier = modifier.align(Alignment.BottomCenter)
            .padding(start = 12.dp, end = 12.dp, bottom = bottomPadding),
        enter = fadeIn(motion.tween(motion.gentle)) +
            slideInVertically(motion.tween(motion.slow, OneBMotion.Decelerate)) { it / 2 },
        exit = fadeOut(motion.tween(motion.normal)) +
            slideOutVertically(motion.tween(motion.gentle, OneBMotion.Accelerate)) { it / 3 },
    ) {
        // shown is null only before any message has arrived, and then nothing is drawn.
        val d = shown ?: return@AnimatedVisibility
        val c = OneBTheme.colors
        Row(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .fluentShadow(OneBElevation.Sh28, c.isDark, 8.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(c.toastBg)
                .semantics { liveRegion = LiveRegionMode.Polite }
                .padding(start = 16.dp, top = 4.dp, end = 6.dp, bottom = 4.dp)
                .heightIn(min = 48.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all width the action button leaves, so a long message
            // wraps, up to three lines, instead of squeezing the button.
            OneBText(
                d.message,
                modifier = Modifier.weight(1f).padding(vertical = 10.dp),
                style = OneBTheme.touch.subject,
                color = c.toastText,
                maxLines = 3,
            )
            val actionLabel = d.actionLabel
            if (actionLabel != null) {
                // The press fraction tints the button: at p = 1 the background alpha is 0.14, and
                // at p = 0 it is transparent.
                val source = remember { MutableInteractionSource() }
                val p = rememberPressFraction(source)
                Box(
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(c.toastLink.copy(alpha = 0.14f * p))
                        .touchClickable(source) {
                            // The action runs before the clear. When clearIf removes the current
                            // message, the timer effect keyed on it is cancelled, so dismiss()
                            // does not also run afterwards.
                            d.performAction()
                            state.clearIf(d)
                        }
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    OneBText(
                        actionLabel,
                        style = OneBTheme.touch.button.copy(fontSize = OneBTheme.touch.subject.fontSize),
                        color = c.toastLink,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Full-screen scrim that fades in and dismisses on tap; shared by [TouchDialog] and
 * [TouchBottomSheet].
 */
@Composable
private fun Scrim(visible: Boolean, onDismiss: () -> Unit, description: String) {
    // Fades in more slowly than it fades out, matching the dialog's and sheet's slower entry.
    val motion = OneBTheme.motion
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(motion.tween(motion.slow)),
        exit = fadeOut(motion.tween(motion.gentle)),
    ) {
        val source = remember { MutableInteractionSource() }
        // touchClickable uses role = null, and the semantics block adds its own description and
        // click action, so accessibility services can dismiss by activating the scrim. Returning
        // true reports the action as handled.
        Box(
            modifier = Modifier.fillMaxSize()
                .background(OneBTheme.colors.scrim)
                .touchClickable(source, role = null, onClick = onDismiss)
                .semantics {
                    contentDescription = description
                    onClick { onDismiss(); true }
                },
        )
    }
}

/**
 * OneB modal dialog: a centered 16dp-radius card on a scrim with the `Sh64` shadow,
 * fading and scaling in. An optional dismiss action sits left of the confirm button;
 * `destructive` turns the confirm button Danger.
 */
@Composable
fun BoxScope.TouchDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    title: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    text: String? = null,
    dismissLabel: String? = null,
    destructive: Boolean = false,
    scrimDescription: String = "",
    content: @Composable ColumnScope.() -> Unit = {},
) {
    val c = OneBTheme.colors
    val motion = OneBTheme.motion
    // Drawn before the card so the card lies above it in the Box; a scrim tap calls the same
    // onDismiss as the dialog's dismiss action.
    Scrim(visible, onDismiss, scrimDescription)
    // Enters by growing from 96% scale and exits by shrinking only to 98%, fading both ways.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.align(Alignment.Center).padding(24.dp),
        enter = fadeIn(motion.tween(motion.gentle)) +
            scaleIn(motion.tween(motion.slow, OneBMotion.Decelerate), initialScale = 0.96f),
        exit = fadeOut(motion.tween(motion.normal, OneBMotion.Accelerate)) +
            scaleOut(motion.tween(motion.normal, OneBMotion.Accelerate), targetScale = 0.98f),
    ) {
        // widthIn then fillMaxWidth fills the width up to 400dp. On a 360dp screen the 24dp
        // padding leaves a 312dp card.
        Column(
            modifier = Modifier
                .widthIn(max = 400.dp)
                .fillMaxWidth()
                .fluentShadow(OneBElevation.Sh64, c.isDark, 16.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(c.bgCard)
                .semantics {
                    // Names the pane for accessibility and exposes a dismiss action that routes to
                    // onDismiss.
                    paneTitle = title
                    dismiss { onDismiss(); true }
                }
                .padding(start = 24.dp, end = 24.dp, top = 22.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OneBText(title, style = OneBTheme.touch.dialogTitle, color = c.text)
            if (text != null) {
                OneBText(
                    text, style = OneBTheme.touch.body.copy(fontSize = OneBTheme.touch.subject.fontSize * 1.05f),
                    color = c.text2,
                )
            }
            // Caller content sits between the text and the buttons and gets the same 10dp spacing.
            content()
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // The buttons are pushed to the end. The dismiss button is composed first, so it
                // lands to the left of the confirm button.
                if (dismissLabel != null) {
                    TouchButton(dismissLabel, onClick = onDismiss, style = TouchButtonStyle.Subtle)
                }
                TouchButton(
                    confirmLabel,
                    onClick = onConfirm,
                    style = if (destructive) TouchButtonStyle.Danger else TouchButtonStyle.Primary,
                )
            }
        }
    }
}

/**
 * OneB bottom sheet, pinned to the bottom with 16dp top corners and the `Sh28` shadow.
 * It slides in on a spring; a scrim tap or a swipe down dismisses it, and a 32×4
 * grabber hints at the drag. Width caps at 640dp, so on wide screens it is a centered
 * card rather than full-bleed.
 */
@Composable
fun BoxScope.TouchBottomSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    scrimDescription: String = "",
    bottomInset: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = OneBTheme.colors
    val motion = OneBTheme.motion
    // Gives the drag callbacks, which cannot suspend, a scope for launching the Animatable
    // updates.
    val scope = rememberCoroutineScope()
    Scrim(visible, onDismiss, scrimDescription)
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.align(Alignment.BottomCenter),
        enter = slideInVertically(motion.spring(420f, 0.9f)) { it } +
            fadeIn(motion.tween(motion.fast)),
        exit = slideOutVertically(motion.tween(motion.gentle, TouchMotion.Emphasized)) { it },
    ) {
        // Kept at least 1 pixel so the drag threshold is never computed from a zero height.
        val heightPx = remember { mutableStateOf(1) }
        // Lives inside the AnimatedVisibility content, which leaves composition after exit, so a
        // reopened sheet starts again at offset 0.
        val dragY = remember { Animatable(0f) }

        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .onSizeChanged { heightPx.value = it.height.coerceAtLeast(1) }
                .offset { IntOffset(0, dragY.value.roundToInt()) }
                .fluentShadow(OneBElevation.Sh28, c.isDark, 16.dp)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(c.bgCard)
                .draggable(
                    orientation = Orientation.Vertical,
                    state = rememberDraggableState { delta ->
                        scope.launch { dragY.snapTo((dragY.value + delta).coerceAtLeast(0f)) }
                    },
                    onDragStopped = {
                        if (dragY.value > heightPx.value / 4f) onDismiss()
                        else scope.launch {
                            dragY.animateTo(0f, motion.tween(motion.normal, OneBMotion.Decelerate))
                        }
                    },
                )
                .semantics {
                    paneTitle = title
                    // Accessibility dismissal goes through the same onDismiss as a scrim tap or a
                    // swipe.
                    dismiss { onDismiss(); true }
                }
                .padding(bottom = 12.dp + bottomInset),
        ) {
            // Grabber — 32×4 rounded-2, strokeStrong tint, 10dp top padding.
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The grabber is drawn only and has no handler; dragging anywhere on the sheet
                // moves it.
                Box(
                    Modifier.size(32.dp, 4.dp)
                        .background(c.strokeStrong, RoundedCornerShape(2.dp)),
                )
            }
            // The title uses the dialog title style scaled to 1.1 times the sender font size, with
            // its own horizontal padding.
            OneBText(
                title,
                style = OneBTheme.touch.dialogTitle.copy(fontSize = OneBTheme.touch.sender.fontSize * 1.1f),
                color = c.text,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            )
            // Caller content follows the title directly and must pad itself horizontally, because
            // the Column adds only bottom padding.
            content()
        }
    }
}
