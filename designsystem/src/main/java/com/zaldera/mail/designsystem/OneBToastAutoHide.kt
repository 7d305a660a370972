package com.zaldera.mail.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State

internal suspend fun oneBToastAutoHide(
    progress: Animatable<Float, AnimationVector1D>,
    t: OneBToastTokens,
    onDismiss: () -> Unit,
    hovered: State<Boolean>,
) {
    // Hover is read only once, on entry.
    if (!hovered.value) {
        // Scales the configured duration by the unfilled share: progress 0.25 with autoHideMillis
        // 4000 leaves 3000 ms.
        val remaining = ((1f - progress.value) * t.autoHideMillis).toInt()
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = remaining, easing = LinearEasing),
        )
        // Skipped if the animation is cancelled.
        onDismiss()
    }
}
