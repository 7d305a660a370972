/*
 * Spacing steps in dp, each named after its size, plus a named gap between panels.
 */
package com.zaldera.mail.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Immutable
object OneBSpacing {
    val x2: Dp = 2.dp
    val x4: Dp = 4.dp
    val x6: Dp = 6.dp
    val x8: Dp = 8.dp
    val x10: Dp = 10.dp
    val x12: Dp = 12.dp
    val x14: Dp = 14.dp
    val x16: Dp = 16.dp
    val x20: Dp = 20.dp
    val x24: Dp = 24.dp
    val x32: Dp = 32.dp

    /**
     * Same 10 dp as x10, named for its use between panels.
     */
    val panelGap: Dp = 10.dp
}
