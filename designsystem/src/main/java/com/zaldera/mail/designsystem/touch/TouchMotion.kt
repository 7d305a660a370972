package com.zaldera.mail.designsystem.touch

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing

/**
 * Extended, touch-specific motion vocabulary.
 */
internal object TouchMotion {
    /** Emphasized easing curve. */
    val Emphasized: Easing = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)
}
