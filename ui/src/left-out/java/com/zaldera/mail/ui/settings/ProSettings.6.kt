/*
 * Renders the Pro feature list as a two-column grid. Each FEATURES pair becomes an icon beside a
 * bold title and a caption subtitle, both resolved from string resources. The caller supplies one
 * icon and tint, which every feature shares.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

// Pro features as (title, subtitle) pairs, shown two per row in the feature grid.
private val FEATURES: List<Pair<StringResource, StringResource>> = listOf(
    Res.string.pro_feature_folders to Res.string.pro_feature_folders_subtitle,
    Res.string.pro_feature_signatures to Res.string.pro_feature_signatures_subtitle,
    Res.string.pro_feature_filters to Res.string.pro_feature_filters_subtitle,
    Res.string.pro_feature_drafts to Res.string.pro_feature_drafts_subtitle,
    Res.string.pro_feature_threads to Res.string.pro_feature_threads_subtitle,
    Res.string.pro_feature_attachments to Res.string.pro_feature_attachments_subtitle,
)

@Composable
private fun FeatureGrid(icon: ImageVector, tint: Color) {
    val c = OneBTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // chunked(2) splits the six pairs into three rows of two. With an odd count, the last row
        // would hold one cell, and weight(1f) would stretch it to the full width.
        FEATURES.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Destructures each pair into title t and subtitle s.
                row.forEach { (t, s) ->
                    Row(Modifier.weight(1f)) {
                        // The null content description leaves the icon unannounced by
                        // accessibility services. The 1dp top padding nudges the 18dp icon down
                        // toward the title's line.
                        OneBIcon(icon, null, Modifier.padding(top = 1.dp), 18.dp, tint)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            OneBText(stringResource(t), style = OneBTheme.typography.bodyStrong, color = c.text)
                            // The subtitle uses c.text3 rather than c.text, setting it apart from
                            // the title.
                            OneBText(stringResource(s), style = OneBTheme.typography.caption, color = c.text3)
                        }
                    }
                }
            }
        }
    }
}
