/*
 * Holds the live preview's theme choices, each with a default; ReadingText.of reads its layout,
 * size, font and measure to derive preview text metrics.
 */
package com.zaldera.mail.ui.theme

import com.zaldera.mail.core.api.ReadingFont
import com.zaldera.mail.core.api.ReadingLayout
import com.zaldera.mail.core.api.ReadingMeasure
import com.zaldera.mail.core.api.ReadingSize
import com.zaldera.mail.designsystem.OneBAccent

/** Client-side resolved theme for the live preview. */
data class ResolvedTheme(
    val accent: String = OneBAccent.BLUE.key,
    val accentTint: Boolean = true,
    val layout: ReadingLayout = ReadingLayout.STANDARD,
    val font: ReadingFont = ReadingFont.SANS,
    val measure: ReadingMeasure = ReadingMeasure.COMFORTABLE,
    val size: ReadingSize = ReadingSize.M,
    val previewing: Boolean = false,
) {
    companion object {
        /**
         * Every field at its default: blue accent, tint on, standard layout, sans, comfortable
         * measure, size M, not previewing.
         */
        val Standard = ResolvedTheme()
    }
}
