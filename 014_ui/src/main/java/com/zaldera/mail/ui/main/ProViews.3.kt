package com.zaldera.mail.ui.main

import androidx.compose.foundation.background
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
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBChevron
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberSource

// Tappable header row for a collapsible group, with a chevron and a label.
@Composable
private fun SpecialGroupHeader(label: String, expanded: Boolean, onToggle: () -> Unit) {
    val c = OneBTheme.colors
    val source = rememberSource()
    // Background and click target come before padding, so both span the full row including the
    // 14dp insets; the fill is 94% opaque.
    Row(
        Modifier
            .fillMaxWidth()
            .height(OneBTheme.density.groupHeight)
            .background(c.bgCard.copy(alpha = 0.94f))
            .fluentClickable(source, onClick = onToggle)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row keeps no state: the chevron only mirrors expanded, which the caller flips in
        // onToggle.
        OneBChevron(expanded)
        Spacer(Modifier.width(8.dp))
        // A single line keeps long labels within the fixed groupHeight.
        OneBText(label, style = OneBTheme.typography.bodyStrong, color = c.text, maxLines = 1)
    }
}
