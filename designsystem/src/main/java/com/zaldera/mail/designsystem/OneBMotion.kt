package com.zaldera.mail.designsystem

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.runtime.Immutable

/**
 * Only reduced is a constructor field, so equality and copy depend on that flag alone. Each
 * duration is recomputed on read.
 */
@Immutable
data class OneBMotion(
    /** Reduce-motion mode: durations become 0 ms. */
    val reduced: Boolean = false,
) {
    /** Fast duration in ms. */
    val fast: Int get() = if (reduced) 0 else 100

    /** Normal duration in ms. */
    val normal: Int get() = if (reduced) 0 else 160

    /** Gentle duration in ms. */
    val gentle: Int get() = if (reduced) 0 else 240

    /** Slow duration in ms. */
    val slow: Int get() = if (reduced) 0 else 320

    /**
     * The easings are the same whether reduced is set or not.
     */
    companion object {
        /** ease-in-out. */
        val EasyEase: Easing = CubicBezierEasing(0.33f, 0.0f, 0.67f, 1.0f)

        /** decelerate (ease-out). */
        val Decelerate: Easing = CubicBezierEasing(0.1f, 0.9f, 0.2f, 1.0f)

        /** accelerate (ease-in). */
        val Accelerate: Easing = CubicBezierEasing(0.9f, 0.1f, 1.0f, 0.2f)
    }
}
