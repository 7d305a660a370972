package com.zaldera.mail.desktop

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage

/**
 * El logo de la app para la ventana, la bandeja y los avisos. Sin arte propio: un marcador de
 * posición, un cuadrado redondeado azul liso.
 */
object AppIcon {

    /** El logo de [size]×[size] px, con fondo transparente. */
    fun logo(size: Int): BufferedImage {
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = Color(17, 100, 204)
            val arc = size / 4
            g.fillRoundRect(0, 0, size, size, arc, arc)
        } finally {
            g.dispose()
        }
        return img
    }

    /** El logo como [Painter] de Compose. */
    fun painter(): Painter = BitmapPainter(logo(256).toComposeImageBitmap())
}
