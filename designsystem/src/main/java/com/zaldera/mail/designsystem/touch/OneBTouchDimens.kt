/*
 * Exposes fixed dp constants as read-only vals, so every Touch component reading them shares one
 * set of sizes.
 */
package com.zaldera.mail.designsystem.touch

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared touch/layout dimensions for the Touch theme: target sizes, bar
 * heights, widths and corner radii.
 */
object OneBTouchDimens {
    /**
     * Equals buttonHeight and searchHeight at 44 dp; changing one alone breaks that match.
     */
    val target: Dp = 44.dp
    val targetSmall: Dp = 36.dp
    val icon: Dp = 24.dp
    val avatar: Dp = 40.dp

    val topBarHeight: Dp = 60.dp
    val searchHeight: Dp = 44.dp
    val pivotHeight: Dp = 42.dp
    val buttonHeight: Dp = 44.dp
    val fabHeight: Dp = 56.dp
    val fabExtendedWidth: Dp = 156.dp
    val bottomBarHeight: Dp = 64.dp
    val railWidth: Dp = 84.dp
    val drawerWidth: Dp = 328.dp
    val drawerItemHeight: Dp = 46.dp
    val chipHeight: Dp = 32.dp
    val inputHeight: Dp = 52.dp
    val attachmentHeight: Dp = 56.dp

    /**
     * Radii rise from card to drawer, 12 to 22 dp.
     */
    val radiusCard: Dp = 12.dp
    val radiusPane: Dp = 16.dp
    val radiusFab: Dp = 18.dp
    val radiusDrawer: Dp = 22.dp
}
