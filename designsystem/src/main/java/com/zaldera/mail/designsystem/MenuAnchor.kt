package com.zaldera.mail.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/**
 * Anclaje de un panel popup/menú respecto a su ancla.
 *
 * - [Below]: debajo del ancla.
 * - [Beside]: al lado del ancla.
 * - [AtPoint]: en un punto dado.
 */
sealed interface MenuAnchor {
    /** Debajo del ancla; [gap] separación, [alignEnd] alinea por el borde final. */
    data class Below(val gap: Dp = 4.dp, val alignEnd: Boolean = false) : MenuAnchor

    /** Al lado del ancla. */
    data object Beside : MenuAnchor

    /** En el punto [position]. */
    data class AtPoint(val position: IntOffset) : MenuAnchor
}
