package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.dx1_sec_e2e
import com.zaldera.mail.ui.resources.dx1_sec_e2e_sub
import com.zaldera.mail.ui.resources.dx1_sec_file_delete
import com.zaldera.mail.ui.resources.dx1_sec_file_delete_sub
import com.zaldera.mail.ui.resources.dx1_sec_file_e2e_sub
import com.zaldera.mail.ui.resources.dx1_sec_file_stay
import com.zaldera.mail.ui.resources.dx1_sec_file_stay_sub
import com.zaldera.mail.ui.resources.dx1_sec_net
import com.zaldera.mail.ui.resources.dx1_sec_net_sub
import com.zaldera.mail.ui.resources.dx1_sec_once
import com.zaldera.mail.ui.resources.dx1_sec_once_sub
import org.jetbrains.compose.resources.stringResource

// Draws the security notice strip, with one tile of icon and text per item.
@Composable
private fun SecurityStrip(file: Boolean) {
    val c = OneBTheme.colors
    // Both lists use the same icons and first title in the same order. File mode changes only the
    // first subtitle and both texts of the other two tiles.
    val items = if (file)
        listOf(
            Triple(FluentIcons.lockClosed, Res.string.dx1_sec_e2e, Res.string.dx1_sec_file_e2e_sub),
            Triple(Dx1Icons.Wifi, Res.string.dx1_sec_file_stay, Res.string.dx1_sec_file_stay_sub),
            Triple(Dx1Icons.Timer, Res.string.dx1_sec_file_delete, Res.string.dx1_sec_file_delete_sub),
        )
    else
        listOf(
            Triple(FluentIcons.lockClosed, Res.string.dx1_sec_e2e, Res.string.dx1_sec_e2e_sub),
            Triple(Dx1Icons.Wifi, Res.string.dx1_sec_net, Res.string.dx1_sec_net_sub),
            Triple(Dx1Icons.Timer, Res.string.dx1_sec_once, Res.string.dx1_sec_once_sub),
        )
    // Min intrinsic height sizes the row to its tallest tile, so each tile's fillMaxHeight
    // stretches the shorter ones to match and their backgrounds line up.
    Row(
        modifier = Modifier.padding(top = 14.dp).fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each tile has weight 1f, so the row width minus the two 8.dp gaps is split equally among
        // the three tiles, whatever their text length.
        items.forEach { (glyph, title, sub) ->
            Row(
                modifier = Modifier
                    .weight(1f).fillMaxHeight()
                    .background(c.bgSubtle, OneBShapes.L)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OneBIcon(glyph, null, Modifier.padding(top = 1.dp), 16.dp, c.success)
                Spacer(Modifier.width(8.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Title and subtitle are both 12.sp caption text. Only the strong weight and
                    // the text2 versus text3 colour tell them apart.
                    OneBText(stringResource(title), style = OneBTheme.typography.caption.copy(fontWeight = OneBTheme.typography.strong, fontSize = 12.sp), color = c.text2)
                    OneBText(stringResource(sub), style = OneBTheme.typography.caption.copy(fontSize = 12.sp), color = c.text3)
                }
            }
        }
    }
}
