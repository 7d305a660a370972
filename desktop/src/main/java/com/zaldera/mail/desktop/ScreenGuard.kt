package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.WindowBounds
import java.awt.GraphicsEnvironment
import java.awt.Rectangle

object ScreenGuard {
    /**
     * Returns [b] only when a usable top strip is on a real screen, and null
     * for missing, non-finite or too small bounds.
     */
    fun visibleOrNull(
        b: WindowBounds?,
        screens: List<Rectangle> = screens(),
    ): WindowBounds? {
        if (b == null) return null
        // Catches NaN and infinity before toInt(), which would silently turn NaN into 0.
        if (
            !b.x.isFinite() || !b.y.isFinite() ||
            b.width < 200f || b.height < 150f
        ) {
            return null
        }

        // Require a narrow but real title-bar strip, not just a 1px sliver.
        val strip = Rectangle(b.x.toInt(), b.y.toInt(), b.width.toInt(), 40)
        // With no screens, as when the lookup fails, nothing matches and the bounds are dropped.
        val ok = screens.any { screen ->
            val hit = screen.intersection(strip)
            !hit.isEmpty && hit.width >= 120 && hit.height >= 24
        }
        return if (ok) b else null
    }

    /**
     * Headless or failing graphics lookups yield an empty list instead of throwing.
     */
    private fun screens(): List<Rectangle> = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration.bounds }
    }.getOrElse { emptyList() }
}
