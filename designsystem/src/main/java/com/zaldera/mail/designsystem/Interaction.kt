package com.zaldera.mail.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.dp

/**
 * Drives a press/hover/focus state triple for a control.
 * hover eases on the `fast` motion duration, pressed on 60ms
 * (snapped to 0 when motion is reduced).
 *
 * `forceHover` is the caller's ambient hover signal, OR'd into `hovered`
 * and into the hover fraction.
 */
@Composable
fun rememberInteraction(
    source: MutableInteractionSource,
    forceHover: Boolean = false
): InteractionFractions {
    val hovered by source.collectIsHoveredAsState()
    val isPressed by source.collectIsPressedAsState()
    val focused by source.collectIsFocusedAsState()
    val m = OneBTheme.motion
    val hover by animateFloatAsState(
        if (hovered || forceHover) 1f else 0f,
        animationSpec = tween(m.fast, easing = OneBMotion.EasyEase),
        label = "hover"
    )
    // Reduced motion makes press snap; hover still uses the theme's fast duration.
    val press by animateFloatAsState(
        if (isPressed) 1f else 0f,
        animationSpec = tween(if (m.reduced) 0 else 60, easing = OneBMotion.EasyEase),
        label = "press"
    )
    // The last field is the raw hover boolean, so callers can react at once while the hover
    // fraction is still easing.
    return InteractionFractions(hover, press, focused, hovered || forceHover)
}

/** Blend toward [hover] by hover fraction, then [pressed] by press fraction
 *  (defaulting to [hover] when there is no distinct pressed tone). */
fun InteractionFractions.blend(rest: Color, hover: Color, pressed: Color = hover): Color =
    lerp(lerp(rest, hover, this.hover), pressed, this.pressed)

/** Standalone eased 0..1 fraction for non-button transitions (panels, marks). */
@Composable
fun animateFraction(target: Boolean, durationMs: Int = OneBTheme.motion.fast, label: String = "fraction"): Float {
    val fraction by animateFloatAsState(
        if (target) 1f else 0f,
        animationSpec = tween(durationMs, easing = OneBMotion.EasyEase),
        label = label
    )
    return fraction
}

/** Plain press surface: no built-in indication (interaction feedback comes from
 *  rememberInteraction tones instead). */
fun Modifier.fluentClickable(source: MutableInteractionSource, enabled: Boolean = true, onClick: () -> Unit): Modifier =
    clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick)

@Composable
fun Modifier.focusRing(fractions: InteractionFractions, shape: Shape = OneBShapes.m): Modifier =
    if (fractions.focused) border(2.dp, OneBTheme.colors.text, shape) else this

/**
 * Remembered so press, hover and focus state survive recomposition.
 */
@Composable
fun rememberSource(): MutableInteractionSource = remember { MutableInteractionSource() }

/**
 * Detects a secondary-button press and reports its position in window
 * coordinates. The press changes are consumed so that other handlers do not
 * also react to them.
 */
fun Modifier.onSecondaryClick(onClick: (Offset) -> Unit): Modifier = composed {
    // Latest onClick through a State the pointerInput key never changes,
    // so the detector coroutine survives recompositions and can't fire a
    // stale closure. The coordinates holder resolves press positions to
    // window space.
    val boxCoords = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val latest = rememberUpdatedState(onClick)
    val capture = onGloballyPositioned { boxCoords[0] = it }
    // The Unit key means the detector never restarts; the callback is read through the State
    // instead.
    capture.pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Fires once per press; the matching release is not consumed here.
                if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                    // Only the first pointer's position is reported when several changes arrive
                    // together.
                    val local = event.changes.first().position
                    val coords = boxCoords[0]
                    // Before the first layout pass, or once detached, the origin falls back to
                    // zero, so the reported point is then only the box-local position.
                    val window = if (coords != null && coords.isAttached) coords.positionInWindow() else Offset.Zero
                    // Consumed before the callback runs, so the press is already claimed even if
                    // the callback throws.
                    event.changes.forEach { it.consume() }
                    // Window position is box origin plus local offset: a box at (100, 40) pressed
                    // at (5, 8) reports (105, 48).
                    latest.value(window + local)
                }
            }
        }
    }
}
