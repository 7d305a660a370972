package com.zaldera.mail.designsystem.touch

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

/** Meta chip shown on a conversation row. */
@Immutable
data class TouchRowChip(
    val icon: ImageVector,
    val text: String,
    val tone: Tone = Tone.TYPE,
) {
    /**
     * Chips built without a tone use TYPE.
     */
    enum class Tone { TYPE, ACCENT, DUE, AUTO }
}
