package com.zaldera.mail.ui.calm

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBCheckbox
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberSource

/** Small labelled checkbox row. */
@Composable private fun SetupCheck(checked: Boolean, onChange: (Boolean) -> Unit, label: String, sub: String) {
    // The whole row is the tap target, so touching the label or caption flips the value too; it
    // always sends the negation of the caller-held checked state.
    Row(
        Modifier.fillMaxWidth().fluentClickable(rememberSource()) { onChange(!checked) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The row is top-aligned, so this 2dp nudge lines the box up with the label rather than
        // the caption.
        OneBCheckbox(checked = checked, onChange = onChange, modifier = Modifier.padding(top = 2.dp))
        Spacer(Modifier.width(12.dp))
        Column { OneBText(label, style = OneBTheme.typography.bodyLarge, color = OneBTheme.colors.text); OneBText(sub, style = OneBTheme.typography.caption, color = OneBTheme.colors.text3) }
    }
}
