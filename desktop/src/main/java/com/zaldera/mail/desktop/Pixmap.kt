package com.zaldera.mail.desktop

import java.awt.image.BufferedImage
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/**
 * (width, height, data) — the StatusNotifierItem `IconPixmap` element signature
 * "(iiay)", declared as a DBus [Struct] class (like [PortalFilter]).
 */
class Pixmap(
    @Position(0) @JvmField val width: Int,
    @Position(1) @JvmField val height: Int,
    @Position(2) @JvmField val data: ByteArray,
) : Struct() {
    companion object {
        /** Build an ARGB32 pixmap straight from a [BufferedImage]. */
        fun of(img: BufferedImage): Pixmap {
            val w = img.width; val h = img.height
            val out = ByteArray(w * h * 4)
            var i = 0
            // Row-major, top row first, 4 bytes per pixel, e.g. 22×22 gives 1936 bytes.
            for (y in 0 until h) for (x in 0 until w) {
                val argb = img.getRGB(x, y)
                // Alpha, red, green, blue, most significant byte first, e.g. 0x80FF0000 gives 80
                // FF 00 00.
                out[i++] = (argb ushr 24).toByte()
                out[i++] = (argb ushr 16).toByte()
                out[i++] = (argb ushr 8).toByte()
                out[i++] = argb.toByte()
            }
            return Pixmap(w, h, out)
        }
    }
}
