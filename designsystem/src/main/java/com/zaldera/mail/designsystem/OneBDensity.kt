package com.zaldera.mail.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Mail-surface dimensions that vary with the density setting.
 * Controls themselves stay on [OneBDimens] fixed values.
 */
@Immutable
data class OneBDensity(
    /** Message-list row height. */
    val rowHeight: Dp,
    /** Message-list row max lines. */
    val listLines: Int,
    /** Folder-sidebar row height. */
    val folderHeight: Dp,
    /** Command button height. */
    val commandHeight: Dp,
    /** Message-list avatar diameter (0.dp = no avatar). */
    val avatar: Dp,
    /** Child-row height. */
    val childHeight: Dp = 40.dp,
    /** Group-row height. */
    val groupHeight: Dp = 38.dp,
) {
    /**
     * Normal leaves childHeight and groupHeight at the constructor defaults (40 and 38 dp);
     * Compact and Roomy override both.
     */
    companion object {
        val Compact = OneBDensity(
            rowHeight = 40.dp, listLines = 1, folderHeight = 30.dp, commandHeight = 30.dp, avatar = 0.dp,
            childHeight = 34.dp, groupHeight = 32.dp,
        )
        val Normal = OneBDensity(
            rowHeight = 68.dp, listLines = 2, folderHeight = 36.dp, commandHeight = 34.dp, avatar = 36.dp,
        )
        val Roomy = OneBDensity(
            rowHeight = 84.dp, listLines = 3, folderHeight = 40.dp, commandHeight = 34.dp, avatar = 40.dp,
            childHeight = 44.dp, groupHeight = 40.dp,
        )
    }
}
