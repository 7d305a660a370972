/*
 * Immutable value for one shadow layer: blur, vertical offset, and separate light and dark alpha.
 */
package com.zaldera.mail.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

@Immutable
data class ShadowLayer(
    val blur: Dp,
    val offsetY: Dp,
    val alphaLight: Float,
    val alphaDark: Float,
)
