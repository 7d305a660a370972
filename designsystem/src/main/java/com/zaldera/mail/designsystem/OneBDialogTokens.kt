/*
 * Holds the dialog style values as one immutable data class with defaults, so callers can override
 * single values by named argument or copy(). Light and dark values come in pairs, and nothing here
 * picks between them. The bodyIndent default is just the written sum 40 + 14 = 54, so changing
 * iconCircle or iconGap leaves it unchanged unless it is passed too.
 */
package com.zaldera.mail.designsystem

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * OneB dialog tokens: the style values (shape, shadows, scrim, sizes, typography, motion)
 * that OneB dialogs are built from.
 */
@Immutable
data class OneBDialogTokens(
    val cornerRadius: Dp = 8.dp,

    val shadowLight: DialogShadow = DialogShadow.Light,
    val shadowDark: DialogShadow = DialogShadow.Dark,

    /** Scrim / backdrop. */
    val scrimLight: Color = Color(0x4D14181F),
    val scrimDark: Color = Color(0x80000000),

    /** Base presentation. */
    val padding: PaddingValues = PaddingValues(24.dp),
    val width: Dp = 500.dp,
    val wideWidth: Dp = 580.dp,
    val minWidth: Dp = 320.dp,
    val maxWidth: Dp = 760.dp,

    /** Header: icon + title. */
    val iconCircle: Dp = 40.dp,
    val iconSize: Dp = 22.dp,
    val iconGap: Dp = 14.dp,
    val bodyIndent: Dp = 54.dp, // = iconCircle + iconGap
    val headerGap: Dp = 10.dp,
    val titleTopPadding: Dp = 6.dp,
    val titleSize: TextUnit = 20.sp,
    val titleLine: TextUnit = 28.sp,
    val bodySize: TextUnit = 14.sp,
    val bodyLine: TextUnit = 20.sp,

    /** Actions. */
    val actionsGap: Dp = 24.dp,
    val actionSpacing: Dp = 8.dp,
    val actionMinWidth: Dp = 96.dp,

    /** Motion. */
    val enterScale: Float = 0.96f,
    val enterMillis: Int = 260,
    val scrimMillis: Int = 200,

    /** Details slot. */
    val detailsMaxHeight: Dp = 150.dp,
    val detailsFontSize: TextUnit = 12.5.sp,
    val detailsLine: TextUnit = 19.sp,
    val detailsRadius: Dp = 6.dp,
) {
    /**
     * Built again from cornerRadius on each read, so copy(cornerRadius = 12.dp) gives a 12 dp
     * shape. It is not a constructor parameter, so equals and copy ignore it.
     */
    val shape: RoundedCornerShape get() = RoundedCornerShape(cornerRadius)
}
