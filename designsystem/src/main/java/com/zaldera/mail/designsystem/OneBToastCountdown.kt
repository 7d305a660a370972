package com.zaldera.mail.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/**
 * Moves progress from the countdown's creation time to its deadline, using the wall clock so a
 * restarted countdown resumes where it left off.
 */
internal suspend fun oneBToastCountdown(
    countdown: Pair<Long, Long>,
    progress: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
) {
    val (createdAtMillis, deadlineMillis) = countdown
    // The floor of 1 prevents division by zero when the deadline equals the creation time.
    val totalMillis = (deadlineMillis - createdAtMillis).coerceAtLeast(1L)
    // Example: created 0, deadline 5000, now 2000 gives remaining 3000, snap to 0.4, then 3000 ms
    // to finish. Past the deadline it is 0 and dismisses at once.
    val remainingMillis = (deadlineMillis - System.currentTimeMillis()).coerceIn(0L, totalMillis)
    progress.snapTo(1f - remainingMillis.toFloat() / totalMillis)
    progress.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = remainingMillis.toInt(),
            easing = LinearEasing,
        ),
    )
    // Not reached if the animation is cancelled, because animateTo then throws.
    onDismiss()
}
