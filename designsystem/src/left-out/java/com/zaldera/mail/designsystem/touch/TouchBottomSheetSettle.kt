/*
 * Returns the drag offset to 0 after release, using the same dismiss test as
 * touchBottomSheetRelease.
 */
package com.zaldera.mail.designsystem.touch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.zaldera.mail.designsystem.OneBMotion
import kotlinx.coroutines.delay

internal suspend fun touchBottomSheetSettle(drag: Animatable<Float, AnimationVector1D>, v: Float, motion: OneBMotion, h: MutableState<Int>) {
    // On a dismiss, waits 300 ms and then snaps to 0 instead of springing back.
    if (drag.value > h.value * 0.3f || v > 1400f) { delay(300); drag.snapTo(0f); return }
    drag.animateTo(0f, spring(motion))
}
