package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBRadio
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.animateFraction
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource

// A bordered, selectable card with a preview area above a radio button and a label.
// The border thickens and shifts towards the accent colour as the card becomes selected.
@Composable
private fun RowScope.OptionCard(on: Boolean, label: String, onClick: () -> Unit, preview: @Composable () -> Unit,
) {
    val c = OneBTheme.colors
    val source = rememberSource()
    val st = rememberInteraction(source)
    val sel = animateFraction(on, OneBTheme.motion.normal, label = "opt")
    // Selection wins over hover. At sel = 1 the border is pure accent whatever the hover state; at
    // sel = 0.5 it sits halfway between the hover-tinted stroke and the accent.
    val border = lerp(lerp(c.stroke, c.strokeStrong, st.hover), c.accent, sel)
    // Border width follows the same fraction: 1dp unselected, 2dp selected, 1.5dp midway. Padding
    // comes after fluentClickable, so the padded area also takes clicks. weight(1f) gives each
    // card an equal share of the row.
    Column(
        Modifier.weight(1f).background(c.bgCard, OneBShapes.xl)
            .border(1.dp + 1.dp * sel, border, OneBShapes.xl)
            .fluentClickable(source, onClick = onClick)
            .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 10.dp),
    ) {
        // Clipping keeps whatever the preview draws inside the rounded corners.
        Box(Modifier.fillMaxWidth().height(84.dp).clip(OneBShapes.l)) { preview() }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            OneBRadio(on)
            Spacer(Modifier.width(8.dp))
            OneBText(label, style = OneBTheme.typography.body, color = c.text, maxLines = 1)
        }
    }
}
