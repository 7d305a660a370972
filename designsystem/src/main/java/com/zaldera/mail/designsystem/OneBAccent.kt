package com.zaldera.mail.designsystem

import androidx.compose.ui.graphics.Color

/**
 * The accent set. Each entry carries ARGB values for light and dark:
 *  - a button fill (`light` / `dark`);
 *  - a text/link colour (`lightText` / `darkText`).
 */
enum class OneBAccent(
    val key: String,
    internal val light: Long,
    internal val lightText: Long,
    internal val dark: Long,
    internal val darkText: Long,
) {
    /**
     * The arguments are key, light fill, light text, dark fill and dark text. For accents other
     * than BLUE, OneBAccents treats them as seeds and may shift them until contrast passes.
     */
    BLUE("blue", 0xFF1164CC, 0xFF0F5EC2, 0xFF2370D4, 0xFF6BB0FF),
    TEAL("teal", 0xFF0B7A75, 0xFF0A6E69, 0xFF14918B, 0xFF4FD1C5),
    MOSS("moss", 0xFF2F7D3B, 0xFF2A7035, 0xFF2E8B3E, 0xFF7AD68A),
    IRIS("iris", 0xFF5B5FC7, 0xFF4F53BA, 0xFF6468D8, 0xFFA9ABFF),
    PLUM("plum", 0xFF8A3FB8, 0xFF7B36A6, 0xFF9550C4, 0xFFD3A6F5),
    BERRY("berry", 0xFFB4236A, 0xFFA11F5F, 0xFFC2347A, 0xFFFF8FC0),
    EMBER("ember", 0xFFC2410C, 0xFFAE3A0B, 0xFFC9561E, 0xFFFFA77A),
    GRAPHITE("graphite", 0xFF4B5563, 0xFF3F4753, 0xFF5B6573, 0xFFC3CAD4);

    /** The light button fill, shown as the Settings swatch. */
    val swatch: Color get() = Color(light)

    companion object {
        // A null or unknown key gives null. The first match wins, so keys must stay unique.
        fun fromKey(key: String?): OneBAccent? = entries.firstOrNull { it.key == key }
    }
}
