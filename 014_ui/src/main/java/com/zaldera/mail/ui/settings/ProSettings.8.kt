package com.zaldera.mail.ui.settings

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme

@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    val c = OneBTheme.colors
    // Background and border come before padding, so the fill and outline cover the padded area.
    // animateContentSize is last, so height changes in the content are animated.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.bgSubtle, OneBShapes.xl)
            .border(1.dp, c.strokeSubtle, OneBShapes.xl)
            .padding(horizontal = 18.dp, vertical = 14.dp)
            .animateContentSize(),
        content = content,
    )
}

/** Groups several rows into one card-styled `bg-subtle` block separated by hairlines. */
@Composable
private fun Group(content: @Composable ColumnScope.() -> Unit) {
    val c = OneBTheme.colors
    // Unlike Card, no padding is applied, so rows and each GroupDivider run edge to edge inside
    // the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.bgSubtle, OneBShapes.xl)
            .border(1.dp, c.strokeSubtle, OneBShapes.xl),
        content = content,
    )
}

/** Hairline that separates rows inside a [Group]. */
@Composable
private fun GroupDivider() {
    val c = OneBTheme.colors.strokeSubtle
    // The divider has no content, so drawBehind fills the whole 1dp-high box.
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .drawBehind { drawRect(color = c) },
    )
}
