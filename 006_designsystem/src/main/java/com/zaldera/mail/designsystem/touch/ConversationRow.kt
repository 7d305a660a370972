package com.zaldera.mail.designsystem.touch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Jumps to next without animating, cancelling any running animation on offset.
 */
internal suspend fun snapOffset(offset: Animatable<Float, AnimationVector1D>, next: Float) = offset.snapTo(next)
