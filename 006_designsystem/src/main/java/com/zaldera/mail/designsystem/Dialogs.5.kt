package com.zaldera.mail.designsystem

import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The tokens the [OneBToast] reads. */
private val LocalOneBToastTokens = staticCompositionLocalOf { OneBToastTokens() }

// State accessors for the dialog host's last shown value and the details' open flag.
private fun <T> oneBDialogHostLast(last: androidx.compose.runtime.MutableState<T>): T = last.value
private fun <T> setOneBDialogHostLast(last: androidx.compose.runtime.MutableState<T>, value: T) {
    last.value = value
}
private fun oneBDetailsOpen(open: androidx.compose.runtime.MutableState<Boolean>): Boolean = open.value
private fun setOneBDetailsOpen(open: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    open.value = value
}

// Whether the pointer is over the toast.
private fun oneBToastHovered(hovered: androidx.compose.runtime.State<Boolean>): Boolean = hovered.value

/**
 * A transient notification that fades and slides in vertically when [visible] and out again when hidden. It supports
 * an optional affirmative [actionLabel], a neutral [dismissLabel], further [actions], a [tone] and an optional
 * [detail] line, and can hide itself when [autoHide] is set.
 */
@Composable
fun OneBToast(
    visible: Boolean,
    text: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
    onDismiss: () -> Unit = {},
    dismissLabel: String? = null,
    tone: OneBTone? = OneBTone.Success,
    detail: String? = null,
    actions: List<ToastAction> = emptyList(),
    autoHide: Boolean = false,
) {
    // With no provider above, this falls back to default OneBToastTokens.
    val t = LocalOneBToastTokens.current
    val dt = LocalOneBDialogTokens.current
    val c = OneBTheme.colors
    val m = OneBTheme.motion
    val shape = RoundedCornerShape(t.cornerRadius)

    val family = OneBTheme.typography.body.fontFamily

    val strong = OneBTheme.typography.strong

    // Every action the toast offers, affirmative first: the named affirmative, then each extra action.
    val allActions = (if (actionLabel != null) listOf(ToastAction(actionLabel, onAction)) else emptyList()) + actions

    // Both slides use the same offset, so the toast enters from and leaves toward a point 12dp
    // below its resting place. At density 2.0 that is 24 pixels, rounded because the offsets are
    // whole pixels.
    val slidePx = with(androidx.compose.ui.platform.LocalDensity.current) { (12.dp).roundToPx() }
    // With reduced motion every duration becomes 0, so the toast appears and disappears at once
    // but still goes through the same visibility states.
    androidx.compose.animation.AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = androidx.compose.animation.fadeIn(
            animationSpec = tween(if (m.reduced) 0 else t.enterMillis, easing = OneBMotion.easyEase),
        ) + androidx.compose.animation.slideInVertically(
            animationSpec = tween(if (m.reduced) 0 else t.enterMillis, easing = OneBMotion.decelerate),
            initialOffsetY = { slidePx },
        ),
        exit = androidx.compose.animation.fadeOut(
            animationSpec = tween(if (m.reduced) 0 else t.exitMillis, easing = OneBMotion.accelerate),
        ) + androidx.compose.animation.slideOutVertically(
            animationSpec = tween(if (m.reduced) 0 else t.exitMillis, easing = OneBMotion.accelerate),
            targetOffsetY = { slidePx },
        ),
    ) {
        // Passing this hands the content the AnimatedVisibilityScope, so it can attach its own
        // enter and exit animations.
        oneBToastContent(
            text, autoHide, onDismiss, t, c, dt, shape, tone,
            dismissLabel, strong, family, detail, allActions, this,
        )
    }
}
