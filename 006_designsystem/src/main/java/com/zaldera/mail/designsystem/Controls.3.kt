package com.zaldera.mail.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Segmented control (rounded fill, text only). */
@Composable
fun OneBSegmented(
  options: List<String>,
  selected: Int,
  onSelect: (Int) -> Unit,
  modifier: Modifier = Modifier,
  height: Dp = 30.dp,
) {
  val c = OneBTheme.colors
  Row(
    modifier
      .background(c.bgPressed, OneBShapes.m)
      .padding(2.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // With empty options only the padded background row is drawn.
    options.forEachIndexed { i, label ->
      if (i > 0) Spacer(Modifier.width(2.dp))
      val src = rememberSource()
      val st = rememberInteraction(src)
      // Fraction runs 0 to 1 and drives the fill, shadow and text colour, so a selection change
      // fades across. A selected index outside the options highlights no segment.
      val sel = animateFraction(i == selected, OneBTheme.motion.normal, "seg")
      val segShape = RoundedCornerShape(3.dp)
      // Shadow is added only above 0.01, so segments that are fully or nearly unselected draw
      // none.
      Box(
        focusRing(
          Modifier
            .height(height)
            .then(
              if (sel > 0.01f)
                Modifier.fluentShadow(OneBElevation.Sh2, c.isDark, 3.dp)
              else
                Modifier,
            )
            .background(lerp(Color.Transparent, c.bgCard, sel), segShape),
          st,
          segShape,
        ).fluentClickable(src) { onSelect(i) }
          .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
      ) {
        // Weight switches at once on selection while the colour follows the animated fraction.
        OneBText(
          label,
          style = OneBTheme.typography.body.copy(
            fontWeight = if (i == selected) OneBTheme.typography.strong else FontWeight.Normal,
          ),
          color = lerp(c.text2, c.text, sel),
          maxLines = 1,
        )
      }
    }
  }
}
