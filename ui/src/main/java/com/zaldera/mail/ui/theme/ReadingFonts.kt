package com.zaldera.mail.ui.theme

import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.zaldera.mail.render.ViewerDocument

/** Lazily builds a [FontFamily] from the serif font bytes supplied by [ViewerDocument],
 * falling back to the platform serif when none are available. Only constructed on first use. */
internal object ReadingFonts {
    /**
     * The font bytes are read only on first access, and later reads reuse the same family.
     */
    val serif: FontFamily by lazy {
        val regular = ViewerDocument.serifFontBytes(400)
        val bold = ViewerDocument.serifFontBytes(700)
        // Without a regular weight, the whole family falls back to the platform serif. A missing
        // bold just drops out of the list.
        if (regular == null) {
            FontFamily.Serif
        } else {
            FontFamily(
                listOfNotNull(
                    Font("onebmail-literata-400", regular, FontWeight.Normal),
                    bold?.let { Font("onebmail-literata-700", it, FontWeight.Bold) },
                ),
            )
        }
    }
}
