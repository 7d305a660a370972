package com.zaldera.mail.ui.calm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBRadio
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTypography
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberSource

// One selectable recipient row of the reminder menu: a radio and its label,
// clickable across the full width.
@Composable
private fun RemindMenuWho(
    typo: OneBTypography,
    colors: OneBColors,
    text: String,
    on: Boolean,
    onClick: () -> Unit,
) {
    val s = rememberSource()
    // Modifier order matters here: the clip comes before the clickable, so anything it draws stays
    // inside the shape, and the padding comes after it, so taps anywhere across the 34dp row,
    // padding included, trigger onClick.
    Row(
        Modifier
            .fillMaxWidth()
            .height(34.dp)
            .clip(OneBShapes.M)
            .fluentClickable(s, onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBRadio(on = on)
        Spacer(Modifier.width(10.dp))
        // One line only, so a long label cannot wrap past the fixed 34dp row height.
        OneBText(text, style = typo.body, color = colors.text, maxLines = 1)
    }
}
