/*
 * Defines outline-style icons as Compose ImageVectors built from SVG path strings on a 20-unit
 * grid. Each public property is built lazily by passing its path strings to the private icon
 * helper, which parses each one with addPathNodes and adds it to a single ImageVector.Builder.
 * Stroke paths become 1-unit black outlines with round caps and joins, and fill paths become solid
 * black shapes. Fills are added after strokes, so they paint over any stroke they overlap.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Stroke icons on a 20dp viewport. */
object SendToPhoneIcons {
    /**
     * lazy means the path strings are parsed once, on first read, and that same ImageVector is
     * returned afterward.
     */
    val phone: ImageVector by lazy {
        icon(
            name = "Phone",
            strokes = listOf(
                "M7.5 2.5h5a2 2 0 0 1 2 2v11a2 2 0 0 1-2 2h-5a2 2 0 0 1-2-2v-11a2 2 0 0 1 2-2z",
                "M8.5 15h3",
            ),
        )
    }

    /**
     * The phone body is shifted left to span x 3.5–11.5, which leaves room for the arrow drawn
     * from x 13.5 to 17.7.
     */
    val phoneArrow: ImageVector by lazy {
        icon(
            name = "PhoneArrow",
            strokes = listOf(
                "M5.5 2.5h4a2 2 0 0 1 2 2v11a2 2 0 0 1-2 2h-4a2 2 0 0 1-2-2v-11a2 2 0 0 1 2-2z",
                "M6.5 15h2",
                "M13.5 10h4M15.9 8.2L17.7 10l-1.8 1.8",
            ),
        )
    }

    /**
     * The dot is a fill made of two arcs of radius 1.1 centred at (10, 15.6), just below the
     * smallest arc.
     */
    val wifi: ImageVector by lazy {
        icon(
            name = "Wifi",
            strokes = listOf(
                "M2.8 7.6a10.2 10.2 0 0 1 14.4 0",
                "M5.2 10.3a6.8 6.8 0 0 1 9.6 0",
                "M7.6 13a3.4 3.4 0 0 1 4.8 0",
            ),
            fills = listOf("M10 14.5a1.1 1.1 0 1 1 0 2.2a1.1 1.1 0 1 1 0-2.2z"),
        )
    }

    /**
     * The face is a circle of radius 6.5 centred at (10, 11), and the hand runs from (10, 7.5) to
     * the centre and then to (12.2, 12.6).
     */
    val timer: ImageVector by lazy {
        icon(
            name = "Timer",
            strokes = listOf(
                "M10 4.5a6.5 6.5 0 1 1 0 13a6.5 6.5 0 1 1 0-13z",
                "M10 7.5V11l2.2 1.6",
                "M8 2.5h4",
            ),
        )
    }

    /** QR glyph. */
    val qrCode: ImageVector by lazy {
        // The three stroked squares are the corner markers; the fills add their centres and the
        // pattern in the lower right.
        icon(
            name = "QrCode",
            strokes = listOf(
                "M3.5 3.5h5v5h-5z",
                "M11.5 3.5h5v5h-5z",
                "M3.5 11.5h5v5h-5z",
            ),
            fills = listOf(
                "M5.5 5.5h1v1h-1z",
                "M13.5 5.5h1v1h-1z",
                "M5.5 13.5h1v1h-1z",
                "M11 11h2v2h-2z",
                "M13 13h2v2h-2z",
                "M15 11h1.5v2H15z",
                "M11 15h2v1.5h-2z",
                "M15 15.5h1.5v1H15z",
            ),
        )
    }

    /** Document with lock. */
    val docLock: ImageVector by lazy {
        // The page outline ends at x 9.5 along the bottom and at y 9.5 on the right, which leaves
        // a gap where the lock body (x 11.5–17.5, y 13–17.5) sits.
        icon(
            name = "DocLock",
            strokes = listOf(
                "M9.5 17.5h-4a1 1 0 0 1-1-1v-13a1 1 0 0 1 1-1h5l4.5 4.5v2.5",
                "M10.5 2.5V6a1 1 0 0 0 1 1H15",
                "M12.5 13h4a1 1 0 0 1 1 1v2.5a1 1 0 0 1-1 1h-4a1 1 0 0 1-1-1V14a1 1 0 0 1 1-1z",
                "M12.8 13v-1.3a1.7 1.7 0 0 1 3.4 0V13",
            ),
        )
    }

    private fun icon(
        name: String,
        strokes: List<String>,
        fills: List<String> = emptyList(),
    ): ImageVector {
        // The viewport size of 20 matches the 20dp default size, so one path unit is drawn as one
        // dp at default size.
        val builder = ImageVector.Builder(
            name = name,
            defaultWidth = 20.dp,
            defaultHeight = 20.dp,
            viewportWidth = 20f,
            viewportHeight = 20f,
        )
        // Each stroke string becomes its own path with no fill, so closed shapes such as the phone
        // body stay hollow.
        strokes.forEach { data ->
            builder.addPath(
                pathData = addPathNodes(data),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        fills.forEach { data ->
            builder.addPath(
                pathData = addPathNodes(data),
                fill = SolidColor(Color.Black),
            )
        }
        return builder.build()
    }
}
