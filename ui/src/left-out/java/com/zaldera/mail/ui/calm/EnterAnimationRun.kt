/*
 * Runs an enter animation by driving anim up to 1, taking 100 ms when reduced is set and 160 ms
 * otherwise.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween

private class EnterAnimationRun(dir: Int?, anim: Animatable<Float, AnimationVector1D>, reduced: Boolean) {
    val dir = dir
    val anim = anim
    val reduced = reduced
    suspend operator fun invoke() {
        // A null dir skips the animation entirely, so anim keeps whatever value it already had.
        if (dir != null) anim.animateTo(1f, tween(if (reduced) 100 else 160, easing = FastOutLinearInEasing))
}
}
