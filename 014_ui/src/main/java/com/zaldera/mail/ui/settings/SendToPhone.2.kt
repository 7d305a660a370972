package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBElevation
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.animateFraction
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.fluentShadow
import com.zaldera.mail.designsystem.focusRing
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.dx1_mode_file
import com.zaldera.mail.ui.resources.dx1_mode_wifi
import org.jetbrains.compose.resources.stringResource

// ─────────────────────────────────────────────────────────────────────────
// Section 1 — Mode switch (Wi-Fi ↔ file)
// ─────────────────────────────────────────────────────────────────────────

@Composable
private fun ModeSwitch(file: Boolean, onSelect: (Boolean) -> Unit) {
    val c = OneBTheme.colors
    // The same 2 dp is the track's inner padding and the gap between segments, so each segment
    // sits evenly inset.
    val pad = 2.dp
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.bgPressed, OneBShapes.m)
            .padding(pad),
        horizontalArrangement = Arrangement.spacedBy(pad),
        verticalAlignment = Alignment.Top
    ) {
        // The order fixes the layout: Wi-Fi (false) on the left, file (true) on the right.
        // onSelect receives true for file mode.
        listOf(
            false to Res.string.dx1_mode_wifi,
            true to Res.string.dx1_mode_file
        ).forEach { (value, label) ->
            val src = rememberSource()
            // ist and fluentClickable share src, so the focus ring follows the same interactions
            // as the click.
            val ist = rememberInteraction(src)
            val sel = animateFraction(value == file, OneBTheme.motion.normal, "dx1Seg")
            // The selection fraction sel runs from 0 to 1 and drives the shadow, card background,
            // icon tint and label colour together. The shadow modifier is dropped once sel falls
            // to 0.01 or below, so a deselected segment draws no shadow at all.
            Row(
                modifier = Modifier
                    .weight(1f).height(30.dp)
                    .then(if (sel > 0.01f) Modifier.fluentShadow(OneBElevation.Sh2, c.isDark(), 3.dp, sel)
                          else Modifier)
                    .background(androidx.compose.ui.graphics.lerp(Color.Transparent, c.bgCard, sel),
                        RoundedCornerShape(3.dp))
                    .focusRing(ist, RoundedCornerShape(3.dp))
                    .fluentClickable(src) { onSelect(value) },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The description is null because the text label beside the icon names the
                // segment.
                OneBIcon(
                    icon = if (value) FluentIcons.document else Dx1Icons.qrCode,
                    contentDescription = null,
                    size = 16.dp,
                    tint = androidx.compose.ui.graphics.lerp(c.text3, c.text, sel)
                )
                Spacer(Modifier.width(6.dp))
                // Font weight switches at once on value == file, while the label colour fades with
                // sel. The bold weight therefore lands before the colour animation finishes.
                OneBText(
                    stringResource(label),
                    style = OneBTheme.typography.body.copy(
                        fontWeight = if (value == file) OneBTheme.typography.strong
                                     else androidx.compose.ui.text.font.FontWeight.Normal
                    ),
                    color = androidx.compose.ui.graphics.lerp(c.text2, c.text, sel),
                    maxLines = 1
                )
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────
// Section 2 — Wi-Fi mode (QR + step guide)
// ─────────────────────────────────────────────────────────────────────────

@Composable
private fun StepRow(index: Int, text: String) {
    val c = OneBTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(18.dp).background(c.bgPressed, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The index is shown exactly as passed, so callers supply the number to display.
            OneBText("$index", style = OneBTheme.typography.micro, color = c.text2)
        }
        Spacer(Modifier.width(12.dp))
        OneBText(text, style = OneBTheme.typography.chipLabel, color = c.text)
    }
}
