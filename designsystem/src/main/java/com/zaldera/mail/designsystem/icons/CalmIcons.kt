package com.zaldera.mail.designsystem.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object CalmIcons {

    /**
     * A 20x20 viewport at 20 dp maps path coordinates one-to-one onto dp. Every path gets the same
     * unfilled round-capped stroke.
     */
    private fun stroke(name: String, vararg paths: String): ImageVector =
        ImageVector.Builder(name, 20.dp, 20.dp, 20f, 20f).apply {
            for (d in paths) {
                addPath(
                    pathData = addPathNodes(d),
                    stroke = SolidColor(Color.Black),
                    strokeLineWidth = 1.1f,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()

    /** Placeholder glyph: one solid filled shape, tinted by the caller. */
    private fun solid(name: String, path: String): ImageVector =
        ImageVector.Builder(name, 20.dp, 20.dp, 20f, 20f).apply {
            addPath(pathData = addPathNodes(path), fill = SolidColor(Color.Black))
        }.build()

    /**
     * Two half-circle arcs, because an SVG arc whose start and end coincide draws nothing.
     * Example: circle(8f, 6.5f, 3f) yields "M5.0,6.5 a3.0,3.0 0 1,0 6.0,0 a3.0,3.0 0 1,0 -6.0,0".
     */
    private fun circle(cx: Float, cy: Float, r: Float): String =
        "M${cx - r},$cy a$r,$r 0 1,0 ${2 * r},0 a$r,$r 0 1,0 ${-2 * r},0"

    /**
     * Shares its head and shoulder paths with PersonNo. Only the check mark differs.
     */
    val Screener: ImageVector = stroke(
        "Screener",
        circle(8f, 6.5f, 3f),
        "M2.5 16.5c.5-3 2.8-4.9 5.5-4.9 1 0 2 .3 2.8.7",
        "M12.3 14.2l1.9 1.9 3.4-3.8",
    )

    /**
     * The last path draws both strokes of the cross as two subpaths.
     */
    val PersonNo: ImageVector = stroke(
        "PersonNo",
        circle(8f, 6.5f, 3f),
        "M2.5 16.5c.5-3 2.8-4.9 5.5-4.9 1 0 2 .3 2.8.7",
        "M13 12.5l4 4M17 12.5l-4 4",
    )

    val News: ImageVector = stroke(
        "News",
        "M4 4h8.5a1.5 1.5 0 0 1 1.5 1.5v11H4a1.5 1.5 0 0 1-1.5-1.5V5.5A1.5 1.5 0 0 1 4 4z",
        "M14 7.5h2.2a1 1 0 0 1 1 1v6.3a1.7 1.7 0 0 1-3.4 0M5 7.5h6.5M5 10.5h6.5M5 13.5h4",
    )

    val Receipt: ImageVector = stroke(
        "Receipt",
        "M5 2.5h10v15l-1.7-1.2-1.6 1.2-1.7-1.2-1.7 1.2-1.6-1.2L5 17.5z",
        "M7.5 6.5h5M7.5 9.5h5M7.5 12.5h3",
    )

    val ReplyLater: ImageVector = stroke(
        "ReplyLater",
        "M8 4.5 3.5 9 8 13.5", "M3.8 9h5.7",
        circle(14f, 12.5f, 4f),
        "M14 10.6v2.1l1.4.9",
    )

    val Aside: ImageVector = stroke("Aside", "M5.5 3.5h9v14l-4.5-3.2-4.5 3.2z")

    val Bell: ImageVector = stroke(
        "Bell",
        "M10 2.8a4.7 4.7 0 0 0-4.7 4.7v3.3L3.8 13.6h12.4l-1.5-2.8V7.5A4.7 4.7 0 0 0 10 2.8z",
        "M8.2 16a1.9 1.9 0 0 0 3.6 0",
    )

    val Hourglass: ImageVector = stroke(
        "Hourglass",
        "M5.5 2.5h9M5.5 17.5h9M6.5 2.5c0 4 3.5 5 3.5 7.5s-3.5 3.5-3.5 7.5M13.5 2.5c0 4-3.5 5-3.5 7.5s3.5 3.5 3.5 7.5",
    )

    val InARow: ImageVector = stroke(
        "InARow",
        "M3 5h9M3 9h9M3 13h5",
        "M12.5 11.5v5.5l4.3-2.75z",
    )

    val Truck: ImageVector = stroke(
        "Truck",
        "M2.5 5.5h9v8h-9zM11.5 8.5h3.2l2.8 2.8v2.2h-6",
        circle(5.5f, 14.8f, 1.5f),
        circle(14.2f, 14.8f, 1.5f),
    )

    val Bank: ImageVector = stroke("Bank", "M3 7.5 10 3.5l7 4M4.5 8.5v6M8 8.5v6M12 8.5v6M15.5 8.5v6M3 16.5h14")

    val Cart: ImageVector = stroke(
        "Cart",
        "M2.5 3.5h2l1.8 9h9l1.7-6.5H5.4",
        circle(7.5f, 15.8f, 1.2f),
        circle(14f, 15.8f, 1.2f),
    )

    val Plane: ImageVector = stroke(
        "Plane",
        "M8.5 16.5 10 11l-5 1.5-1.5-1.5L9 8.5 7.8 3.8l1.4-.6 3.3 4.5 3.6-1.3c.9-.3 1.7.5 1.3 1.3L16 11.2l1.7 3.6-.6 1.4-4.6-3.3-2.6 3.7z",
    )

    val Bill: ImageVector = stroke(
        "Bill",
        "M5 2.5h10a1.5 1.5 0 0 1 1.5 1.5v12a1.5 1.5 0 0 1-1.5 1.5H5A1.5 1.5 0 0 1 3.5 16V4A1.5 1.5 0 0 1 5 2.5z",
        "M6.5 6.5h7M6.5 9.5h4M10 14.5h3.5",
    )

    val LockAlert: ImageVector = stroke(
        "LockAlert",
        "M5.5 8.5h9a1.5 1.5 0 0 1 1.5 1.5v5.5a1.5 1.5 0 0 1-1.5 1.5h-9A1.5 1.5 0 0 1 4 15.5V10a1.5 1.5 0 0 1 1.5-1.5z",
        "M6.8 8.5V6.3a3.2 3.2 0 0 1 6.4 0v2.2M10 11.2v2.3",
    )

    val UndoSmall: ImageVector = stroke("UndoSmall", "M6 6.5H12a4 4 0 0 1 0 8H8", "M8.5 4 6 6.5 8.5 9")

    val AlarmPlus: ImageVector = solid("AlarmPlus", circle(10f, 10f, 6.5f))

    val ArrowRight: ImageVector = solid("ArrowRight", "M16 10 5 16.5v-13z")

    val Cancel: ImageVector = solid("Cancel", "M10 3.5 16.5 10 10 16.5 3.5 10z")

    val Close: ImageVector = solid("Close", "M10 3.5 16.5 10 10 16.5 3.5 10z")
}
