/*
 * Animates a float angle through one full turn, from 0 to 360, over 900 ms with the design
 * system's easing.
 */
package com.zaldera.mail.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import com.zaldera.mail.designsystem.OneBMotion

private suspend fun spinSyncAngle(angle: Animatable<Float, AnimationVector1D>) {
    // Snapping to 0 first makes each call start from the beginning, even if an earlier spin
    // stopped at 360 or midway.
    angle.snapTo(0f)
    angle.animateTo(360f, tween(900, easing = OneBMotion.EasyEase))
}
