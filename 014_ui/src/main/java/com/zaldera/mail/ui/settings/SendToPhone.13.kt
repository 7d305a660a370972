package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.dx1_entry_text
import com.zaldera.mail.ui.resources.dx1_entry_title
import com.zaldera.mail.ui.resources.dx1_send_to_phone
import org.jetbrains.compose.resources.stringResource

/** Settings entry row for Send to Phone. */
@Composable
fun SendToPhoneEntry(onOpen: () -> Unit) {
    val c = OneBTheme.colors
    // Modifier order matters: the top padding comes before drawBehind, so the fill and border skip
    // that gap. The later padding only insets the content inside the drawn box. The stroke width
    // is 1 pixel, not 1 dp.
    Row(
        Modifier
            .padding(top = 18.dp)
            .fillMaxWidth()
            .drawBehind { drawRect(c.surface3); drawRect(c.line, style = Stroke(width = 1f)) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title beside it already names the entry.
        OneBIcon(Dx1Icons.Phone, contentDescription = null, size = 24.dp, tint = c.accentText)
        Spacer(Modifier.width(12.dp))
        // The weight gives the text all the width left over, so the button keeps its natural size.
        Column(Modifier.weight(1f)) {
            OneBText(
                stringResource(Res.string.dx1_entry_title),
                style = OneBTheme.typography.bodyStrong,
                color = c.text,
            )
            OneBText(
                stringResource(Res.string.dx1_entry_text),
                style = OneBTheme.typography.body,
                color = c.text3,
            )
        }
        Spacer(Modifier.width(12.dp))
        // Only this button calls onOpen. The row itself does not respond to clicks.
        OneBButton(
            stringResource(Res.string.dx1_send_to_phone),
            onClick = onOpen,
            style = OneBButtonStyle.Subtle,
        )
    }
}
