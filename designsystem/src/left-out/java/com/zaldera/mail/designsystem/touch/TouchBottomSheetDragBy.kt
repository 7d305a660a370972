/*
 * Moves the sheet's drag offset by d without animation, clamping so it never goes below zero.
 */
package com.zaldera.mail.designsystem.touch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun touchBottomSheetDragBy(drag: Animatable<Float, AnimationVector1D>, d: Float) {
    drag.snapTo((drag.value + d).coerceAtLeast(0f))
}
