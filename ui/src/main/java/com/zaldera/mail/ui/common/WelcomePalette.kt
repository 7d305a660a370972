/*
 * Resolves every welcome-screen color once, at construction, from the single dark flag, so one
 * instance serves exactly one theme and callers read its values directly.
 */
package com.zaldera.mail.ui.common

import androidx.compose.ui.graphics.Color

/** Welcome screen colors for light and dark themes. */
internal class WelcomePalette(dark: Boolean) {
    val s1 = if (dark) Color(0xFF0D1522) else Color(0xFFDCEAFB)
    val s2 = if (dark) Color(0xFF16233A) else Color(0xFFF5F9FE)
    /**
     * Dark glow is a faint light blue at 20% alpha, while light glow is almost opaque white at
     * 95%.
     */
    val glow = if (dark) Color(110, 170, 255).copy(alpha = 0.20f) else Color.White.copy(alpha = 0.95f)
    val w1 = if (dark) Color(0xFF16243A) else Color(0xFFD3E3F8)
    val w2 = if (dark) Color(0xFF1A2D4A) else Color(0xFFBBD3F4)
    val w3a = if (dark) Color(0xFF1F3B63) else Color(0xFF8DB5EC)
    val w3b = if (dark) Color(0xFF1B355A) else Color(0xFF6E9FE4)
    val w4a = if (dark) Color(0xFF1F4F96) else Color(0xFF3F82DA)
    val w4b = if (dark) Color(0xFF16407E) else Color(0xFF1666CF)
    val trail = if (dark) Color(160, 200, 255).copy(alpha = 0.35f) else Color(17, 100, 204).copy(alpha = 0.35f)
    val plane = if (dark) Color(0xFFDCE9FF) else Color.White
    val planeStroke = if (dark) Color(160, 200, 255).copy(alpha = 0.6f) else Color(17, 100, 204).copy(alpha = 0.45f)
    /**
     * Same translucent color in both themes; the dark flag is not consulted here.
     */
    val dot = Color(200, 220, 255).copy(alpha = 0.5f)

}
