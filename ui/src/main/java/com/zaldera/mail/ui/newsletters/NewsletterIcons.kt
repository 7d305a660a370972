/*
 * Builds two vector icons once, when the object is first used, by passing SVG-style path strings
 * to a shared helper. Each string becomes its own stroked path inside one ImageVector, so a
 * drawing can be split into several separate strokes.
 */
package com.zaldera.mail.ui.newsletters

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Icons locais do clean de newsletters: traçados simples 20×20, preto,
 * linha 1.1 com pontas e junções arredondadas.
 */
object NewsletterIcons {

    /**
     * The viewport matches the 20 dp size, so one path unit draws as one dp, and the paths are
     * drawn in argument order.
     */
    private fun stroke(name: String, vararg paths: String): ImageVector =
        ImageVector.Builder(name, 20.dp, 20.dp, 20f, 20f).apply {
            for (d in paths) {
                // Only a stroke is set and no fill, so closed shapes such as Flash render as
                // outlines.
                addPath(
                    pathData = addPathNodes(d),
                    stroke = SolidColor(Color.Black),
                    strokeLineWidth = 1.1f,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()

    /** Vassoura. */
    val Broom = stroke(
        "Broom",
        "M13.8 2.8 9.6 9.2",                       // cabo
        "M7 8.6 12.2 12c-.6 2.5-2.7 4.6-5.7 5.5-1.6-.4-3-1.3-4-2.6 1.6-.6 2.6-1.8 2.9-3.4L7 8.6z", // cerdas
        "M5.4 14.4l1.6-1.7",                       // risco esquerdo
        "M8 16l1.2-1.9",                           // risco direito
    )

    /** Raio. */
    val Flash = stroke(
        "Flash",
        "M11 2.5 4.5 11h5l-1 6.5L15.5 9h-5l.5-6.5z",
    )
}
