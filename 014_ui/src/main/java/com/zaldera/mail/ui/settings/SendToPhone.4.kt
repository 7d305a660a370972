package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText

// Draws an icon beside a title with a smaller subtitle below it.
@Composable
private fun Cause(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, sub: String) {
    val c = OneBTheme.colors
    // Top alignment keeps the icon level with the title even when the subtitle wraps onto several
    // lines.
    Row(Modifier.padding(vertical = 5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The 2dp top offset lines the 16dp icon up with the title's first line rather than the
        // row's top edge.
        OneBIcon(icon, null, modifier = Modifier.padding(top = 2.dp), size = 16.dp, tint = c.text3)
        Spacer(Modifier.width(10.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            OneBText(title, style = OneBTheme.typography.body, color = c.text2)
            // The caption style is pinned to 12sp here, whatever size the theme's caption uses.
            OneBText(sub, style = OneBTheme.typography.caption.copy(fontSize = 12.sp), color = c.text3)
        }
    }
}
