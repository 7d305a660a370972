package com.zaldera.mail.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Stroke icons for the Pro features. Paths run in a 0..20 viewBox, painted
 *  solid black so they can be tinted at the call site. */
object ProIcons {
  /**
   * A full circle as two relative half-arcs from the left edge. For example, circle(9.5, 10.5,
   * 6.5) starts at (3, 10.5), moves +13 in x, then −13 back.
   */
  private fun circle(cx: Float, cy: Float, r: Float): String =
    "M${cx - r},$cy a$r,$r 0 1,0 ${2 * r},0 a$r,$r 0 1,0 ${-2 * r},0"

  private fun stroke(name: String, paths: Array<String>, fill: List<String> = emptyList()): ImageVector {
    // The 20dp size matches the 20×20 viewport, so path units map one-to-one to dp.
    val b = ImageVector.Builder(name, 20.dp, 20.dp, 20f, 20f)
    // Each outline path is stroked 1.1 wide with round caps and joins, and has no fill.
    for (d in paths) b.addPath(
      addPathNodes(d), stroke = SolidColor(Color.Black), strokeLineWidth = 1.1f,
      strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
    )
    // Fill paths are added after the strokes, so they paint on top of them.
    for (d in fill) b.addPath(addPathNodes(d), fill = SolidColor(Color.Black))
    return b.build()
  }

  /** Clock with a small Z. */
  val Snooze: ImageVector = stroke(
    "Snooze", arrayOf(circle(9.5f, 10.5f, 6.5f), "M9.5 7v3.5l2.2 1.4", "M14 2.5h3.5L14 6h3.5")
  )

  /** Panel with two text lines and a filled bar. */
  val Template: ImageVector = stroke(
    "Template",
    arrayOf("M5.5 3.5h9a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2h-9a2 2 0 0 1-2-2v-9a2 2 0 0 1 2-2z", "M6.5 7h7M6.5 10h4"),
    fill = listOf("M7.5 12h5a1 1 0 0 1 0 2h-5a1 1 0 0 1 0-2z"),
  )

  /** Curly braces. */
  val Braces: ImageVector = stroke(
    "Braces",
    arrayOf(
      "M7.5 3.5c-1.6 0-2.2.8-2.2 2.2v2c0 1-.6 1.8-1.8 2.3 1.2.5 1.8 1.3 1.8 2.3v2c0 1.4.6 2.2 2.2 2.2",
      "M12.5 3.5c1.6 0 2.2.8 2.2 2.2v2c0 1 .6 1.8 1.8 2.3-1.2.5-1.8 1.3-1.8 2.3v2c0 1.4-.6 2.2-2.2 2.2",
    ),
  )

  /** Power symbol. */
  val Power: ImageVector = stroke(
    "Power", arrayOf("M10 2.5v6.5", "M6.3 5a6.5 6.5 0 1 0 7.4 0")
  )

  /** Crescent moon. */
  val MoonZ: ImageVector = stroke(
    "MoonZ", arrayOf("M15.8 12.6A6.6 6.6 0 0 1 7.4 4.2a6.6 6.6 0 1 0 8.4 8.4z")
  )

  /** Phone. */
  val Phone: ImageVector = stroke(
    "Phone", arrayOf("M7.5 2.5h5a1.5 1.5 0 0 1 1.5 1.5v12a1.5 1.5 0 0 1-1.5 1.5h-5A1.5 1.5 0 0 1 6 16V4a1.5 1.5 0 0 1 1.5-1.5z", "M9 15h2")
  )
}
