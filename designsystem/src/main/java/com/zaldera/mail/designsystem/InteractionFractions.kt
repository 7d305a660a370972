package com.zaldera.mail.designsystem

import androidx.compose.runtime.Stable

/**
 * Fracciones de hover y pulsación, junto con los estados de foco y hover, de
 * un componente interactivo.
 */
@Stable
class InteractionFractions(
    val hover: Float,
    val pressed: Float,
    val focused: Boolean,
    val hovered: Boolean,
)
