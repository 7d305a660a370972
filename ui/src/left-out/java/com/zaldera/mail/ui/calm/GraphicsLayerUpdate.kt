/*
 * Turns anim into a fade and slide: alpha falls from 1 to 0 as anim rises to 1.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

private class GraphicsLayerUpdate(anim: Animatable<Float, AnimationVector1D>, reduced: Boolean, dir: Int?) {
    val anim = anim
    val reduced = reduced
    val dir = dir
    operator fun invoke(it: GraphicsLayerScope) {
        it.alpha = 1f - (anim.value)
        // Unless reduced, the layer shifts by dir times 24 dp times anim. For example, dir = -1
        // with anim = 0.5 moves it 12 dp left, and a null dir gives no shift.
        if (!reduced) it.translationX = (dir ?: 0) * (with(it) { 24.dp.toPx() }) * (anim.value)
}
}
