package com.zaldera.mail.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State

/**
 * Auto-cierre: si el puntero no está encima, anima el progreso hasta 1 con el
 * tiempo restante y después cierra.
 */
internal suspend fun oneBToastAutoDismiss(
    progress: Animatable<Float, AnimationVector1D>,
    t: OneBToastTokens,
    onDismiss: () -> Unit,
    hovered: State<Boolean>,
) {
    if (!hovered.value) {
        // Only the remaining share is animated: progress 0.4 with autoHideMillis 5000 gives a 3000
        // ms tween.
        val restante = ((1f - progress.value) * t.autoHideMillis).toInt()
        progress.animateTo(
            1f,
            tween(restante, easing = LinearEasing),
        )
        // Not reached if animateTo is cancelled.
        onDismiss()
    }
}
