/*
 * Default sizes, text metrics and timings for a toast, such as a 400 dp width, 8 dp corners and a
 * 6,000 ms auto-hide; the data class's copy() overrides single values and keeps the rest.
 */
package com.zaldera.mail.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Immutable
data class OneBToastTokens(
    val cornerRadius: Dp = 8.dp,
    val width: Dp = 400.dp,
    val margin: Dp = 16.dp,
    val iconSize: Dp = 20.dp,
    val titleSize: TextUnit = 14.sp,
    val titleLine: TextUnit = 20.sp,
    val detailSize: TextUnit = 13.sp,
    val detailLine: TextUnit = 18.sp,
    val autoHideMillis: Int = 6_000,
    val enterMillis: Int = 280,
    val exitMillis: Int = 240,
)
