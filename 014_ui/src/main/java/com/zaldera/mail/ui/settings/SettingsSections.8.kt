package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme

// Preview that draws a stack of placeholder mail rows at a chosen density.
// Each row may show an avatar circle followed by a bar.
@Composable
private fun DensityPreview(avatar: Dp, rowHeight: Dp, rows: Int) {
    val colors = OneBTheme.colors
    // Background and border come before padding, so they span the full box while the rows are
    // inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bgSubtle, OneBShapes.m)
            .border(1.dp, colors.strokeSubtle, OneBShapes.m)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A rows value of zero or less leaves only the framed background.
        repeat(rows) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(rowHeight)
                    .drawBehind {
                        // The divider is drawn along y = size.height, so its 1.dp stroke is
                        // centred on the row's bottom edge rather than lying fully inside it.
                        drawLine(
                            color = colors.strokeSubtle,
                            start = Offset(0f, size.height),
                            end = Offset(size.width, size.height),
                            strokeWidth = 1.dp.toPx(),
                        )
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An avatar of 0.dp or less drops both the circle and its 6.dp gap, so the bar
                // starts at the left edge.
                if (avatar > 0.dp) {
                    Box(
                        modifier = Modifier
                            .size(avatar)
                            .background(colors.accentTint2, CircleShape),
                    )
                    Spacer(Modifier.width(6.dp))
                }
                // Row gives this bar only the width left after the avatar and gap. With a 200.dp
                // row and a 24.dp avatar, 0.7 × 170 gives 119.dp.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.7f)
                        .height(4.dp)
                        .background(colors.strokeStrong, OneBShapes.s),
                )
            }
        }
    }
}
