package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons

@Composable
private fun Hero(icon: ImageVector, tone: Int = 0, badge: Boolean = false, small: Boolean = false) {
    val colors = OneBTheme.colors
    // Tone 1 selects the success palette and 2 the danger palette; any other value, including the
    // default 0, falls back to the accent palette.
    val (bg, fg) = when (tone) {
        1 -> colors.successTint to colors.success
        2 -> colors.dangerTint to colors.danger
        else -> colors.accentTint to colors.accentText
    }
    val size = if (small) 48.dp else 64.dp
    Box(modifier = Modifier.padding(top = if (small) 0.dp else 2.dp, bottom = if (small) 10.dp else 12.dp).size(size),
        contentAlignment = Alignment.TopStart) {
        Box(modifier = Modifier.size(size).background(bg, CircleShape), contentAlignment = Alignment.Center) {
            // The icon stays near half the circle's diameter: 24 of 48dp, 30 of 64dp.
            OneBIcon(icon, null, tint = fg, size = if (small) 24.dp else 30.dp)
        }
        if (badge) {
            // The badge sits at the bottom-right corner and is shifted 2dp outward, past the outer
            // box's bounds. The draw lambda is remembered per colors, so it is rebuilt only when
            // the theme colors change.
            Box(modifier = Modifier.align(Alignment.BottomEnd).offset(2.dp, 2.dp).size(22.dp)
                .drawBehind(remember<DrawScope.() -> Unit>(colors) {
                    {
                        // ring in app background
                        drawCircle(color = colors.bg, radius = this.size.minDimension / 2f)
                    }
                })
                .background(colors.success, CircleShape),
                contentAlignment = Alignment.Center) {
                OneBIcon(FluentIcons.checkmark, null, tint = Color.White, size = 14.dp)
            }
        }
    }
}
