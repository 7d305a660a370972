package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource

@Composable
private fun Field(label: String, modifier: Modifier, content: @Composable () -> Unit) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        OneBText(label, style = OneBTheme.typography.bodyStrong, color = OneBTheme.colors.text,
            modifier = Modifier.padding(bottom = 6.dp))
        content()
    }
}

// Circular colour swatch that grows slightly on hover; the selected one gets an outer ring.
@Composable private fun Swatch(color: Color, on: Boolean, onClick: () -> Unit) {
    // The same source feeds the hover state and the click handler, so scaling tracks this swatch's
    // own pointer.
    val s = rememberSource(); val i = rememberInteraction(s)
    // The ring sits outside the 24dp circle: radius is half the box plus 6px with a 2px stroke, in
    // pixels, so the gap varies with density. Because scale comes first, the ring grows with the
    // hover.
    Box(Modifier.size(24.dp).scale(1f + 0.10f * i.hover).drawBehind { if (on) drawCircle(color, radius = size.minDimension / 2 + 6f, style = Stroke(2f)) }
        .background(color, CircleShape).fluentClickable(s, onClick = onClick))
}
