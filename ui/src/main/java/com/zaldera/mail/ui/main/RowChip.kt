package com.zaldera.mail.ui.main

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One icon+text chip on a list row.
 */
@Immutable
data class RowChip(
    val icon: ImageVector,
    val text: String,
    val tone: Tone = Tone.ACCENT,
) {
    enum class Tone { ACCENT, DUE, SOFT, AUTO, TYPE }
}
