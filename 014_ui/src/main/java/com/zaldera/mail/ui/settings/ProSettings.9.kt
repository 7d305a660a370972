package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText

@Composable
private fun RowIcon(icon: ImageVector) {
    val c = OneBTheme.colors
    OneBIcon(icon, null, tint = c.text2, size = 20.dp)
    // The 20dp icon plus 26dp gap puts every row's text at the same offset.
    Spacer(Modifier.width(26.dp))
}

@Composable
private fun GroupRow(icon: ImageVector, title: String, sub: String?, trailing: @Composable () -> Unit) {
    val c = OneBTheme.colors
    // The 64dp minimum keeps rows without a subtitle as tall as rows with one.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowIcon(icon)
        // Weight makes the text column take all width the icon and trailing content leave, so
        // trailing always sits at the right edge and long titles wrap instead of pushing it off.
        Column(modifier = Modifier.weight(1f)) {
            OneBText(title, style = OneBTheme.typography.bodyStrong, color = c.text)
            if (sub != null) OneBText(sub, style = OneBTheme.typography.caption, color = c.text3, modifier = Modifier.padding(top = 1.dp))
        }
        Spacer(Modifier.width(14.dp))
        trailing()
    }
}
