package com.zaldera.mail.designsystem.touch

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

/** One navigation destination. */
@Immutable
data class TouchNavItem(
    val key: String,
    val label: String,
    val icon: ImageVector,
    /** Icon shown when selected; defaults to [icon]. */
    val selectedIcon: ImageVector = icon,
    /** A small numeric badge; defaults to 0. */
    val badge: Int = 0,
)
