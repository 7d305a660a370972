/*
 * Bundles the label, icon and background colour for one swipe action, with dismisses defaulting
 * true.
 */
package com.zaldera.mail.designsystem.touch

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

@Immutable
data class SwipeActionSpec(
    val label: String,
    val icon: ImageVector,
    val background: Color,
    val dismisses: Boolean = true,
)
