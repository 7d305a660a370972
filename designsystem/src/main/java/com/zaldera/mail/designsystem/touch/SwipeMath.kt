package com.zaldera.mail.designsystem.touch

import kotlin.math.sign

internal object SwipeMath {
    /**
     * Distance the row must travel before a release commits, in px.
     *
     * Scales with width (3/10 of it) but is clamped to a 96–180 dp absolute band.
     */
    fun threshold(widthPx: Float, density: Float): Float {
        // Example: width 200 px at density 2 gives 60, raised to the 192 floor, then capped at 120
        // (60% of width).
        val byWidth = widthPx * 0.30f
        val floor = 96f * density
        val ceiling = 180f * density
        // Never demand more than ~60% of the row width, regardless of density.
        return byWidth.coerceIn(floor, ceiling).coerceAtMost(widthPx * 0.60f)
    }

    /**
     * Velocity-OR-distance commit gate.
     *
     * - At or past [threshold], commits unless a fast fling runs in the OPPOSITE direction.
     * - Below it, commits only on a brisk fling in the SAME direction that has also covered
     *   more than a third of the threshold.
     * - Returns false (spring back) for any other release.
     */
    fun commits(offsetPx: Float, velocityPx: Float, widthPx: Float, density: Float): Boolean {
        val thr = threshold(widthPx, density)
        // A zero offset has no direction, so nothing can commit.
        if (offsetPx == 0f) return false
        val dir = sign(offsetPx)
        val velDir = sign(velocityPx)
        // At or past the gate, an opposite fling under 600 dp/s still commits.
        if (kotlin.math.abs(offsetPx) >= thr) {
            // A same-direction fling carries the row; so does any slow release at/over threshold.
            return velocityPx == 0f || velDir == dir || kotlin.math.abs(velocityPx) < 600f * density
        }
        // Below threshold: require a BRISK same-direction fling AND a meaningful distance
        // (> 1/3 of the gate).
        return kotlin.math.abs(velocityPx) > 1200f * density && velDir == dir &&
            kotlin.math.abs(offsetPx) > thr / 3f
    }

    /**
     * Applies the drag delta 1:1 when [allowed]; otherwise rubber-bands it to 15%.
     */
    fun resist(current: Float, delta: Float, allowed: Boolean): Float =
        if (allowed) current + delta else current + delta * 0.15f
}
