package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_feature_icons
import com.zaldera.mail.ui.resources.c3_feature_signatures
import com.zaldera.mail.ui.resources.c3_feature_snooze
import com.zaldera.mail.ui.resources.c3_feature_stats
import com.zaldera.mail.ui.resources.c3_feature_storage
import com.zaldera.mail.ui.resources.c3_feature_themes
import com.zaldera.mail.ui.resources.c3_hero_text
import com.zaldera.mail.ui.resources.c3_hero_title
import org.jetbrains.compose.resources.stringResource

// ---- Hero ----

@Composable
private fun Hero() {
    // The gradient ends on the subtle background in dark theme and on a fixed light tint
    // otherwise.
    val colors = OneBTheme.colors
    val shape = OneBShapes.xl
    // accent-tinted gradient surface with 1dp border
    val bg = Brush.linearGradient(listOf(colors.accentTint, if (colors.isDark()) colors.bgSubtle else Color(0xFFF6F1FD)))
    // The same shape is passed to background and border so the gradient and the 1dp outline share
    // their corners.
    Column(
        Modifier
            .fillMaxWidth()
            .background(bg, shape)
            .border(1.dp, colors.strokeSubtle, shape)
            .padding(horizontal = 22.dp, vertical = 20.dp),
    ) {
        // Top alignment keeps the badge level with the title when the body text wraps onto more
        // lines.
        Row(verticalAlignment = Alignment.Top) {
            Box(
                Modifier
                    .size(54.dp)
                    .background(Brush.linearGradient(listOf(Color(0xFFFFC94D), Color(0xFFF59E2E))), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) { OneBIcon(FluentIcons.star, null, tint = Color(0xFF2B1A00), size = 28.dp) }
            Spacer(Modifier.width(18.dp))
            // weight(1f) gives the text column whatever width is left after the 54dp badge and the
            // 18dp spacer, so long hero text wraps instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                OneBText(stringResource(Res.string.c3_hero_title), style = OneBTheme.typography.subtitle, color = colors.text)
                OneBText(stringResource(Res.string.c3_hero_text), style = OneBTheme.typography.body, color = colors.text2, modifier = Modifier.padding(top = 2.dp))
            }
        }
        Spacer(Modifier.height(16.dp))
        // The star from the hero badge is reused as the icon for every feature, tinted with the
        // accent text color.
        FeatureGrid(FluentIcons.star, colors.accentText)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FeatureGrid(icon: ImageVector, tint: Color) {
    val f1 = stringResource(Res.string.c3_feature_signatures)
    val f2 = stringResource(Res.string.c3_feature_themes)
    val f3 = stringResource(Res.string.c3_feature_snooze)
    val f4 = stringResource(Res.string.c3_feature_storage)
    val f5 = stringResource(Res.string.c3_feature_icons)
    val f6 = stringResource(Res.string.c3_feature_stats)
    FlowRow(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxWidth(),
        maxItemsInEachRow = 3,
    ) {
        // List order is display order. With the cap of three per row, the six labels take at least
        // two rows, with 12dp between rows.
        listOf(f1, f2, f3, f4, f5, f6).forEach { Feature(icon, tint, it) }
    }
}

@Composable
private fun Feature(icon: ImageVector, tint: Color, label: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        OneBIcon(icon, tint = tint, size = DesignTokens.iconXs)
        Spacer(Modifier.width(6.dp))
        OneBText(label, style = OneBTheme.typography.small, color = OneBTheme.colors.text)
    }
}
