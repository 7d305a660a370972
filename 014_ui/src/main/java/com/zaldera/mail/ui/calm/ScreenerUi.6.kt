package com.zaldera.mail.ui.calm

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBKbd
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText

// Shows a keyboard key followed by a one-line caption.
@Composable private fun KeyHint(key: String, label: String) {
    // With no wrapping layout, these pieces join the caller's layout; the leading gap separates
    // consecutive hints in a Row.
    Spacer(Modifier.width(10.dp))
    OneBKbd(key)
    Spacer(Modifier.width(4.dp))
    OneBText(label, style = OneBTheme.typography.caption, color = OneBTheme.colors.text3, maxLines = 1)
}
