package com.zaldera.mail.render

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** The host-themed inputs used to render a message. */
@Immutable
data class MessageViewStyle(
    val textColor: Color,
    val linkColor: Color,
    /** Body background. */
    val background: Color,
    val fontFamily: FontFamily = FontFamily.Default,
    val fontSize: TextUnit = 14.sp,
    val lineHeight: TextUnit = 21.sp,
    val darkTheme: Boolean = false,
    val paperLight: Boolean = true,
    val zoomPercent: Int = 100,
    /** Fill the host with content. */
    val fillHeight: Boolean = false,
    val maxContentHeightDp: Float = 6000f,
    val labels: MessageViewLabels = MessageViewLabels(),
    val selectionColor: Color = Color(0x661164CC),
    /** Use serif body families for the rendered mail view. */
    val serif: Boolean = false,
)
