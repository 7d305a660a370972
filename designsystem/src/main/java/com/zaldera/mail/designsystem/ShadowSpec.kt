/*
 * Immutable value holding one shadow's vertical offset, blur, spread and color.
 */
package com.zaldera.mail.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

@Immutable
data class ShadowSpec(
    val offsetY: Dp,
    val blur: Dp,
    val spread: Dp,
    val color: Color,
)
