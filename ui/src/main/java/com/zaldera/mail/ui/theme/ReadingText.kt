package com.zaldera.mail.ui.theme

import com.zaldera.mail.core.api.ReadingFont
import com.zaldera.mail.core.api.ReadingLayout
import com.zaldera.mail.core.api.ReadingMeasure
import com.zaldera.mail.core.api.ReadingSize

/** Resolved reading-text metrics for the preview. Each size preset maps to a
 * font size and line height in SP. */
internal data class ReadingText(
    val serif: Boolean,
    val fontSize: Float,
    val lineHeight: Float,
    val fullWidth: Boolean,
) {
    companion object {
        fun of(theme: ResolvedTheme): ReadingText {
            // focus layout bumps the M preset up to L.
            val size = if (theme.layout == ReadingLayout.FOCUS && theme.size == ReadingSize.M) ReadingSize.L else theme.size
            // For example, FOCUS layout with size M yields 16sp text on 26sp lines, the same as L.
            // Every ReadingSize value must be mapped here.
            val (fs, lh) = when (size) {
                ReadingSize.S -> 14f to 21f
                ReadingSize.M -> 15f to 23f
                ReadingSize.L -> 16f to 26f
                ReadingSize.XL -> 18f to 29f
            }
            return ReadingText(
                serif = theme.font == ReadingFont.SERIF,
                fontSize = fs,
                lineHeight = lh,
                fullWidth = theme.measure == ReadingMeasure.FULL,
            )
        }
    }
}
