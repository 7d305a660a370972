package com.zaldera.mail.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp

@Composable
fun OneBBadge(count: Int, modifier: Modifier = Modifier) {
  val colors = OneBTheme.colors
  // A 20dp minimum width, wider than the 18dp height, keeps a one-digit badge from being narrower
  // than it is tall.
  Box(
    modifier = modifier
      .defaultMinSize(minWidth = 20.dp)
      .height(18.dp)
      .background(colors.accentTint2, OneBShapes.pill)
      .padding(horizontal = 6.dp),
    contentAlignment = Alignment.Center,
  ) {
    // maxLines = 1 keeps long counts on one line inside the fixed 18dp height.
    OneBText(
      count.toString(),
      style = OneBTheme.typography.captionSmall.copy(fontWeight = OneBTheme.typography.strong),
      color = colors.accentText,
      maxLines = 1,
    )
  }
}

@Composable
fun OneBCountPill(count: Int, selected: Boolean, modifier: Modifier = Modifier) {
  val colors = OneBTheme.colors
  // s drives both the background and text lerps, so the two colors shift together; at 0 they are
  // bgPressed and text3, at 1 accentTint2 and accentText.
  val s = animateFraction(selected, OneBTheme.motion.fast, "pill")
  Box(
    modifier = modifier
      .height(18.dp)
      .background(lerp(colors.bgPressed, colors.accentTint2, s), OneBShapes.pill)
      .padding(horizontal = 7.dp),
    contentAlignment = Alignment.Center,
  ) {
    OneBText(
      count.toString(),
      style = OneBTheme.typography.captionSmall.copy(fontWeight = OneBTheme.typography.strong),
      color = lerp(colors.text3, colors.accentText, s),
      maxLines = 1,
    )
  }
}
