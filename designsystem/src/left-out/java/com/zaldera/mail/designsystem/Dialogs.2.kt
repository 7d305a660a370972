package com.zaldera.mail.designsystem

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Modal overlay token set used by [OneBDialog] and [DialogActionRow].
 */
data class OneBDialogTokens(
    val scrim: Color,
    val dialogBg: Color,
    val dialogElev: Elevation,
    val radiusLg: Dp,
    val confirmFg: Color,
    val destructiveFg: Color,
    /** card enter duration; the card scales in from [enterScale] */
    val enterMillis: Int,
    val enterScale: Float,
    /** scrim fade-in duration */
    val scrimMillis: Int,
    /** press feedback on buttons */
    val pressMillis: Int,
)

/**
 * The getter builds a fresh instance on each read. Because this is a data class, equal token sets
 * still compare equal.
 */
val DarkDialogTokens: OneBDialogTokens
    get() = OneBDialogTokens(
        scrim = OneBPalette.Scrim,
        dialogBg = OneBPalette.BgElev,
        dialogElev = OneBShadows.Elev3,
        radiusLg = OneBRadius.lg,
        confirmFg = OneBPalette.FgPrimary,
        destructiveFg = OneBPalette.Danger,
        enterMillis = 160,
        enterScale = 0.96f,
        scrimMillis = 120,
        pressMillis = 100,
    )

val LightDialogTokens: OneBDialogTokens
    get() = OneBDialogTokens(
        scrim = Color(0x59101828),                     // ~0.35 navy
        dialogBg = OneBPalette.L_BgCard,
        dialogElev = OneBShadows.Elev3,
        radiusLg = OneBRadius.lg,
        confirmFg = OneBPalette.L_FgPrimary,
        destructiveFg = OneBPalette.L_Danger,
        enterMillis = 160,
        enterScale = 0.96f,
        scrimMillis = 120,
        pressMillis = 100,
    )

/**
 * This is a static local, so providing a different token set recomposes the whole subtree below
 * it. It falls back to the dark tokens when nothing is provided.
 */
val LocalOneBDialogTokens = staticCompositionLocalOf { DarkDialogTokens }

// Whether the dialog is shown; the scrim and card transitions follow it.
private val LocalOneBDialogVisible: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * Centered modal: full-view scrim, enter-in (fade + scale from [OneBDialogTokens.enterScale],
 * easy-ease) and exit-out (fade + scale, 150ms, accelerate), ESC + backdrop dismiss (both via
 * [onDismiss]). [content] supplies the dialog card contents. [standalone] renders the
 * content un-elevated and full-width against a solid themed surface instead of a
 * centered card.
 *
 * @param onDismiss the only close path — ESC and backdrop both route here.
 * @param dismissOnScrimClick backdrop click routes through [onDismiss] unless false
 *   (persistent mode).
 */
@Composable
fun OneBDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    dismissOnScrimClick: Boolean = true,
    standalone: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val colors = OneBTheme.colors
    val motion = OneBTheme.motion
    val t = LocalOneBDialogTokens.current
    // As a preview handler this sees the key before any focused child, such as a text field, can
    // consume it. Only an Escape KeyDown is consumed; KeyUp and every other key pass through
    // unchanged.
    val escape = Modifier.onPreviewKeyEvent { e ->
        if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) { onDismiss(); true } else false
    }
    // Standalone mode skips the transitions and the focus request. Its Box is not focusable, so
    // ESC works only while focus is inside the content.
    if (standalone) {
        // Standalone mode: un-elevate, fill the width — no scrim, no card.
        Box(Modifier.fillMaxWidth().background(colors.bgCard).then(escape)) { content() }
        // This early return keeps the scrim, card and focus code below from running in standalone
        // mode.
        return
    }
    // The card and the scrim each follow the shown flag through their own transition state,
    // starting hidden so the enter animation runs on first composition.
    val visible = LocalOneBDialogVisible.current
    // Each recomposition reassigns targetState from the shown flag, so a flag change starts the
    // transition. The remembered state survives recomposition, which lets the exit animation play
    // out instead of restarting.
    val placement = remember { MutableTransitionState(false) }.apply { targetState = visible }
    // The scrim has its own state so its timing is independent of the card's. Both read the same
    // flag and so always agree on their target.
    val scrimState = remember { MutableTransitionState(false) }.apply { targetState = visible }
    // The scrim and card exits share this duration so they finish together. Under reduced motion
    // it is 0, and the exit completes at once.
    val exitMs = if (motion.reduced) 0 else 150
    val focus = remember { FocusRequester() }
    // On show, move focus to the dialog so its ESC handler receives key events.
    LaunchedEffect(Unit) {
        // A failed focus request is swallowed so the dialog still shows. In that case ESC reaches
        // the handler only once something inside gains focus.
        runCatching { focus.requestFocus() }
    }
    // One focusable full-view container; ESC is handled as a preview key listener on it.
    Box(
        Modifier
            .fillMaxSize()
            .then(escape)
            .focusRequester(focus)
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        // Scrim: fades independently of the card.
        AnimatedVisibility(
            visibleState = scrimState,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(
                tween(
                    durationMillis = if (motion.reduced) 0 else t.scrimMillis,
                    easing = OneBMotion.easyEase,
                ),
            ),
            exit = fadeOut(tween(durationMillis = exitMs, easing = OneBMotion.accelerate)),
        ) {
            // The scrim consumes taps even when dismissOnScrimClick is false. This keeps taps from
            // reaching whatever lies beneath the dialog; with indication set to null, no ripple is
            // drawn.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(t.scrim)
                    .clickable(
                        interactionSource = null,
                        indication = null,
                    ) { if (dismissOnScrimClick) onDismiss() },
            )
        }
        // Card: enter fades in and scales from enterScale; exit fades out and scales back down.
        AnimatedVisibility(
            visibleState = placement,
            enter = fadeIn(
                tween(
                    durationMillis = if (motion.reduced) 0 else t.enterMillis,
                    easing = OneBMotion.easyEase,
                ),
            ) + scaleIn(
                initialScale = t.enterScale,
                animationSpec = tween(
                    durationMillis = if (motion.reduced) 0 else t.enterMillis,
                    easing = OneBMotion.decelerate,
                ),
                transformOrigin = TransformOrigin.Center,
            ),
            exit = fadeOut(tween(durationMillis = exitMs, easing = OneBMotion.accelerate)) + scaleOut(
                targetScale = t.enterScale,
                animationSpec = tween(durationMillis = exitMs, easing = OneBMotion.accelerate),
                transformOrigin = TransformOrigin.Center,
            ),
        ) {
            // The caller's modifier styles the card, not the full-view container. The no-op
            // clickable takes taps on the card's empty areas; without it those taps would fall
            // through to the scrim and dismiss the dialog.
            Box(
                modifier = modifier
                    .shadow(t.dialogElev, RoundedCornerShape(t.radiusLg))
                    .clip(RoundedCornerShape(t.radiusLg))
                    .background(t.dialogBg)
                    .clickable(interactionSource = null, indication = null) {}, // card is click-blocking
                content = content,
            )
        }
    }
}

/**
 * Standard button row: **Cancel ‖ Confirm** in even halves. Buttons are press-scaled
 * `.98` over [OneBDialogTokens.pressMillis].
 */
@Composable
fun DialogActionRow(
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    cancelLabel: String,
    confirmLabel: String,
    modifier: Modifier = Modifier,
    destructive: Boolean = false,
    confirmEnabled: Boolean = true,
    cancelRole: OneBUiRole = OneBUiRole.DIALOG_CANCEL,
    confirmRole: OneBUiRole = if (destructive) OneBUiRole.DIALOG_CONFIRM_DESTRUCTIVE else OneBUiRole.DIALOG_CONFIRM,
) {
    val colors = OneBTheme.colors
    val t = LocalOneBDialogTokens.current
    // The 0.35 alpha dims the whole row, both buttons, whenever confirm is disabled. The
    // navigation-bar inset padding keeps the buttons above the system bar.
    Row(
        modifier
            .fillMaxWidth()
            .background(colors.bgSubtle)
            .defaultMinSize(minHeight = 72.dp)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .alpha(if (confirmEnabled) 1f else 0.35f),
    ) {
        // Secondary = card bg + strong hairline border.
        DialogButton(
            label = cancelLabel,
            onClick = onCancel,
            fg = colors.fgSecondary,
            bg = colors.bgCard,
            border = colors.borderStrong,
            pressMillis = t.pressMillis,
            modifier = Modifier.weight(1f),
            dismiss = true,
            role = cancelRole,
        )
        // Confirm is limited to one line while Cancel allows two. When disabled it gets no
        // clickable, so it neither reacts to taps nor press-scales.
        DialogButton(
            label = confirmLabel,
            onClick = onConfirm,
            fg = if (destructive) t.destructiveFg else t.confirmFg,
            maxLines = 1,
            // Inactive fill is solid grey (bgButtonDisabled) rather than the primary color.
            bg = if (confirmEnabled) colors.primary else colors.bgButtonDisabled,
            enabled = confirmEnabled,
            pressMillis = t.pressMillis,
            modifier = Modifier.weight(1f),
            role = confirmRole,
        )
    }
}

@Composable
private fun DialogButton(
    label: String,
    onClick: () -> Unit,
    fg: Color,
    bg: Color,
    pressMillis: Int,
    modifier: Modifier = Modifier,
    border: Color? = null,
    enabled: Boolean = true,
    dismiss: Boolean = false,
    maxLines: Int = 2,
    role: OneBUiRole,
) {
    // This source is shared with the clickable below, so the press state follows real touches on
    // this button.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The scale eases between 1 and 0.98 over pressMillis, for example 100ms with the shipped
    // tokens.
    val scale by animateFloatAsState(
        if (pressed && enabled) 0.98f else 1f,
        tween(pressMillis),
        label = "DialogButtonScale",
    )
    Box(
        modifier
            .dimensions(role.dimension)
            .background(bg)
            .let { if (border != null) it.border(1.dp, border) else it }
            .graphicsLayer(scaleX = scale, scaleY = scale)
            .then(
                if (enabled) {
                    // With indication set to null, the press-scale is the only touch feedback.
                    Modifier.clickable(interactionSource = interaction, indication = null) {
                        onClick()
                    }
                } else {
                    // A disabled button gets no clickable modifier at all, so it is skipped
                    // entirely for clicks.
                    Modifier
                },
            )
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Labels longer than maxLines are cut with an ellipsis rather than growing the button's
        // height.
        UiLabel(
            text = label,
            role = role.textRole,
            color = fg,
            textAlign = TextAlign.Center,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
