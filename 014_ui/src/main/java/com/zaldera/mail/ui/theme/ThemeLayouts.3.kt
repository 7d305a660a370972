package com.zaldera.mail.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource

// A clickable header cell with a label and, when active, a sort-direction chevron.
@Composable
private fun HeaderCell(
    label: String,
    active: Boolean,
    descending: Boolean,
    modifier: Modifier,
    end: Boolean = false,
    onClick: () -> Unit,
) {
    val c = OneBTheme.colors
    // The same source feeds rememberInteraction and fluentClickable, so the hover value reflects
    // pointer input on this cell only.
    val src = rememberSource()
    val i = rememberInteraction(src)
    // The background comes before the padding, so the hover fill covers the whole cell, including
    // the 2dp inset. i.hover is the lerp fraction: 0 leaves the cell transparent, 1 gives full
    // bgHover.
    Row(
        modifier = modifier
            .height(26.dp)
            .background(lerp(Color.Transparent, c.bgHover, i.hover), OneBShapes.M)
            .fluentClickable(src, onClick = onClick)
            .padding(horizontal = 2.dp),
        horizontalArrangement = if (end) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBText(
            label,
            style = OneBTheme.typography.caption.copy(fontWeight = OneBTheme.typography.strong),
            color = if (active) c.text2 else c.text3,
            maxLines = 1,
        )
        // Only the active column shows a chevron: down for descending, up for ascending. Inactive
        // cells get no spacer, so their label has no trailing gap.
        if (active) {
            Spacer(Modifier.width(4.dp))
            OneBIcon(
                if (descending) FluentIcons.chevronDown else FluentIcons.chevronUp,
                null,
                width = 10.dp,
                tint = c.text3,
            )
        }
    }
}
