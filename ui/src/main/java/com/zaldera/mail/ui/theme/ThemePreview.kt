package com.zaldera.mail.ui.theme

import com.zaldera.mail.core.api.ReadingFont
import com.zaldera.mail.core.api.ReadingLayout
import com.zaldera.mail.core.api.ReadingMeasure
import com.zaldera.mail.core.api.ReadingSize

/**
 * A theme preview: each field is an optional override of the accent or a reading
 * setting, and a null field overrides nothing. [last] holds the most recent preview
 * item and is not counted by [isEmpty].
 */
data class ThemePreview(
    val accent: String? = null,
    val accentTint: Boolean? = null,
    val layout: ReadingLayout? = null,
    val font: ReadingFont? = null,
    val measure: ReadingMeasure? = null,
    val size: ReadingSize? = null,
    val last: PreviewItem? = null,
) {
    /**
     * ThemePreview(last = x) is empty, but ThemePreview(accentTint = false) is not, because false
     * still overrides the tint.
     */
    val isEmpty: Boolean get() =
        accent == null && accentTint == null && layout == null && font == null && measure == null && size == null
}
