/*
 * Handles the end of a drag: decides whether to dismiss, then launches the settle animation in
 * scope so this call returns at once.
 */
package com.zaldera.mail.designsystem.touch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.zaldera.mail.designsystem.OneBMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun touchBottomSheetRelease(scope: CoroutineScope, drag: Animatable<Float, AnimationVector1D>, v: Float, onDismiss: () -> Unit, motion: OneBMotion, h: MutableState<Int>) {
    // Dismisses when the drag passes 30% of h (for h=1000, a drag of 301 qualifies) or when v
    // exceeds 1400.
    if (drag.value > h.value * 0.3f || v > 1400f) onDismiss()
    scope.launch {
        touchBottomSheetSettle(drag, v, motion, h)
    }
}
