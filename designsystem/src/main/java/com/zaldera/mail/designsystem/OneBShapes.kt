/*
 * Fixed rounded-corner shapes from 2 to 12 dp, with bare Dp radii matching s through xl.
 */
package com.zaldera.mail.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Immutable
object OneBShapes {
    val s = RoundedCornerShape(2.dp)
    val m = RoundedCornerShape(4.dp)
    val l = RoundedCornerShape(6.dp)
    val xl = RoundedCornerShape(8.dp)
    val xxl = RoundedCornerShape(12.dp)

    /**
     * Controls reuse the 6 dp corner of l.
     */
    val control = l
    /**
     * Half the shorter side, so the ends are fully round at any size.
     */
    val pill = RoundedCornerShape(percent = 50)

    val radiusS: Dp = 2.dp
    val radiusM: Dp = 4.dp
    val radiusL: Dp = 6.dp
    val radiusXl: Dp = 8.dp
}
