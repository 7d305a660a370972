/*
 * Animates a snackbar's value linearly to zero over the snackbar's duration, or skips the
 * animation when motion is reduced.
 */
package com.zaldera.mail.designsystem.touch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import com.zaldera.mail.designsystem.OneBMotion

private suspend fun animateSnackbarLeft(motion: OneBMotion, left: Animatable<Float, AnimationVector1D>, d: SnackbarData) {
    // Suspends until left reaches 0f; under reduced motion it returns at once and leaves left
    // unchanged.
    if (!motion.reduced) left.animateTo(0f, animationSpec = tween(d.durationMs.toInt(), easing = LinearEasing))
}
