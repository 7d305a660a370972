package com.zaldera.mail.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Background / stroke / icon colours for a message bar. */
@Immutable
data class MessageBarColors(val background: Color, val stroke: Color, val icon: Color)
