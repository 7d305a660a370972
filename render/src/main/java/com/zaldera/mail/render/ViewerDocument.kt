package com.zaldera.mail.render

import androidx.compose.ui.graphics.Color
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Turns a MessageContent into the final HTML document for a viewer, applying the
 * message's style (colours, font size, line-height, and a dark-theme treatment for
 * designed mail: a light paper frame or a full inversion). Declares the bundled
 * app fonts as TrueType @font-face rules served under /font/.
 */
object ViewerDocument {
    val fetcher: RemoteImageFetcher by lazy { RemoteImageFetcher() }

    // Used to prepend the OS-UI font on Windows only.
    private val IS_WINDOWS = System.getProperty("os.name").startsWith("Windows")

    // Served font name -> bundled resource file name.
    private val fontNames =
        mapOf(
            "inter-400.ttf" to "inter_regular.ttf",
            "inter-500.ttf" to "inter_medium.ttf",
            "inter-600.ttf" to "inter_semibold.ttf",
            "inter-700.ttf" to "inter_bold.ttf",
            "literata-400.ttf" to "literata_400.ttf",
            "literata-700.ttf" to "literata_700.ttf",
        )
    private val fontCache = ConcurrentHashMap<String, ByteArray>()

    // Probed once: true when the bundled Inter regular can be loaded.
    val fontsAvailable: Boolean by lazy { fontBytes("inter-400.ttf") != null }

    // One @font-face rule per bundled font; the weight is taken from the served name.
    private val FONT_CSS: String =
        fontNames.keys.joinToString("") { n ->
            val family = if (n.startsWith("literata")) "OneB Literata" else "OneB Inter"
            "@font-face{font-family:'$family';font-weight:${n.substringAfter('-').take(3)};src:url('/font/$n') format('truetype')}"
        }

    fun fontBytes(name: String): ByteArray? {
        val file = fontNames[name] ?: return null
        // Only successful loads are cached, so a missing font is searched for again on every call.
        // Unknown names return null before the cache is checked.
        fontCache[name]?.let { return it }
        // Fonts may sit under the package-qualified compose resource path or a bare font/ folder.
        val cl =
            Thread.currentThread().contextClassLoader
                ?: ViewerDocument::class.java.classLoader
        val candidates =
            listOf(
                "composeResources/com.zaldera.mail.designsystem.resources/font/$file",
                "font/$file",
            )
        val bytes =
            candidates.firstNotNullOfOrNull { p ->
                cl.getResourceAsStream(p)?.use { it.readBytes() }
            }
                ?: return null
        fontCache[name] = bytes
        return bytes
    }

    /** Bundled Literata bytes for the given weight, as served at /font/literata-400.ttf. */
    fun serifFontBytes(weight: Int): ByteArray? = fontBytes("literata-$weight.ttf")

    const val SERIF_STACK =
        "'OneB Literata',Literata,\"Noto Serif\",\"Source Serif 4\",Georgia,\"DejaVu Serif\",serif"

    /**
     * The width pattern needs a leading 5–9 digit, so width="1200" does not match but width="5000"
     * does, via its "500" prefix.
     */
    private val DESIGNED =
        Regex("bgcolor=|background(-color)?:|background=|<table[^>]*width=\"?[5-9][0-9]{2}", RegexOption.IGNORE_CASE)

    fun prepare(
        content: MessageContent,
        style: MessageViewStyle,
    ): String {
        // Html content arrives sanitized; only plain text still needs the wrap here.
        val sanitized =
            when (content) {
                is MessageContent.Html -> content.sanitized.html
                is MessageContent.Plain -> MailSanitizer.wrap(MailSanitizer.plainTextToHtml(content.text), "")
            }

        // Designed HTML mail: explicit backgrounds, wide fixed-width tables (500–999px)
        // or its own prefers-color-scheme rules.
        val body = sanitized.substringAfter("<body>", "")
        // If the sanitized HTML has no literal "<body>", body is empty and only a
        // prefers-color-scheme rule can mark the mail as designed.
        val designed =
            body.contains(DESIGNED) ||
                sanitized.contains("prefers-color-scheme")

        val css = StringBuilder()
        // The @font-face rules are emitted only when the bundled fonts load, so no /font/ URL
        // points at a missing file.
        if (fontsAvailable) css.append(FONT_CSS)
        val family =
            if (style.serif) {
                SERIF_STACK
            } else {
                (if (IS_WINDOWS) "\"Segoe UI Variable Text\",\"Segoe UI\"," else "") +
                    "'OneB Inter',Inter,\"Noto Sans\",Arial,sans-serif"
            }
        // Font size is truncated, so 14.6 becomes 14px.
        css.append("body{font-family:$family;font-size:${style.fontSize.value.toInt()}px}")
        // The plain-text wrapper inherits the body font instead of declaring its own.
        css.append(".onebmail-plain{font-family:inherit}")

        // Designed mail keeps its own colours. In dark theme it gets either the light paper card
        // or a full inversion, and in light theme nothing extra.
        if (!designed) {
            // Undesigned mail: reading-pane colours and line height, paragraph/list
            // spacing and a muted signature.
            css.append("body{background:${hex(style.background)};color:${hex(style.textColor)};line-height:${style.lineHeight.value.toInt()}px}")
            css.append("a{color:${hex(style.linkColor)}}")
            css.append(".onebmail-root>p,.onebmail-root>div>p{margin:0 0 14px}.onebmail-root ul,.onebmail-root ol{margin:0 0 14px;padding-left:22px}.onebmail-root li{margin:2px 0}")
            // Signature: one pixel smaller and in a translucent text colour.
            val sig = (style.fontSize.value - 1).toInt()
            css.append(".sig{color:${hex(style.textColor.copy(alpha = 0.62f))};font-size:${sig}px;line-height:${sig + 6}px;margin-top:4px}.sig b{color:${hex(style.textColor.copy(alpha = 0.8f))}}")
            if (style.darkTheme) {
                // Dark theme: softer blockquotes and dark frames for blocked images.
                css.append("blockquote{border-left-color:#5c5c5c;color:#c8c8c8}img[data-1b-blocked]{background:#333;outline-color:#666}")
            }
        } else if (style.darkTheme && style.paperLight) {
            // Designed mail kept on light paper in dark mode: framed as a padded inset card.
            css.append("body{background:#fff;border-radius:6px;padding:12px 16px}")
        } else if (style.darkTheme) {
            // Aggressive: invert the whole document, then re-invert images/media so
            // photos read correctly (invert(1)∘invert(1) = identity).
            css.append("html{filter:invert(1) hue-rotate(180deg);background:#fff}img,picture,[style*=\"background-image\"],[background]{filter:invert(1) hue-rotate(180deg)}")
        }
        // Only the first literal "</head>" gets the style, and a document without one gets no CSS
        // at all.
        return sanitized.replaceFirst("</head>", "<style>$css</style></head>")
    }

    /** #rrggbb, or rgba(...) with a 0–1 alpha when translucent. */
    private fun hex(c: Color): String {
        val a = (c.alpha * 255).toInt()
        val r = (c.red * 255).toInt()
        val g = (c.green * 255).toInt()
        val b = (c.blue * 255).toInt()
        // Locale.ROOT keeps a dot decimal separator. Alpha 0.62 gives a=158, so the output is
        // rgba(r,g,b,0.620). Channels are truncated, not rounded.
        return if (a == 255) "#%02x%02x%02x".format(r, g, b) else "rgba($r,$g,$b,${"%.3f".format(Locale.ROOT, c.alpha)})"
    }
}
