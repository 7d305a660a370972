package com.zaldera.mail.ui.theme

import com.zaldera.mail.core.api.ReadingLayout

/** A preview reveal tied to the control that triggers it. */
sealed interface PreviewItem {
    /** Accent-tint preview. */
    data object Tint : PreviewItem
    /** The reading-text preview. */
    data object ReadingText : PreviewItem
    /** The reading-layout preview. */
    data class Layout(val layout: ReadingLayout) : PreviewItem
    /** Accent preview, tagged with the chosen accent key. */
    data class Accent(val key: String) : PreviewItem
}
