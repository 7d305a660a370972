package com.zaldera.mail.ui.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import org.jsoup.Jsoup

/**
 * Background colors that mark template fields and questions in the editor, and removal of those
 * marks from HTML.
 */
object TemplateMarks {

    /**
     * Both a light and a dark variant exist for each kind of mark, so the same text can be marked
     * under either theme.
     */
    private val FIELD_LIGHT = Color(0xFFE9F1FD)
    private val FIELD_DARK = Color(0xFF24344D)
    private val QUESTION_LIGHT = Color(0xFFDBE9FC)
    private val QUESTION_DARK = Color(0xFF1E3A60)

    /**
     * Feeds both isMark and the DECL pattern, so a color added here is also removed by strip.
     */
    private val ALL = listOf(FIELD_LIGHT, FIELD_DARK, QUESTION_LIGHT, QUESTION_DARK)

    /** A `background`/`background-color` declaration set to one of the mark colors. */
    private val DECL = Regex(
        "background(-color)?:\\s*(" + ALL.joinToString("|") { Regex.escape(css(it)) } + ")\\s*;?",
    )

    fun field(dark: Boolean): SpanStyle = SpanStyle(background = if (dark) FIELD_DARK else FIELD_LIGHT)
    fun question(dark: Boolean): SpanStyle = SpanStyle(background = if (dark) QUESTION_DARK else QUESTION_LIGHT)

    /**
     * Either variant counts, so a question stays recognised whichever theme marked it.
     */
    fun isQuestion(c: Color): Boolean = c == QUESTION_LIGHT || c == QUESTION_DARK
    fun isMark(c: Color): Boolean = c in ALL

    /**
     * [html] with every marker background stripped. A span left without attributes is unwrapped;
     * any other element keeps the rest of its style.
     */
    fun strip(html: String): String {
        // Without a mark there is nothing to remove, so the input is returned untouched and never
        // reparsed.
        if (!DECL.containsMatchIn(html)) return html
        // Without this, output gains indentation and line breaks the input lacked.
        val doc = Jsoup.parseBodyFragment(html).apply { outputSettings().prettyPrint(false) }
        doc.body().select("[style]").forEach { el ->
            val rest = DECL.replace(el.attr("style"), "").trim()
            // Drops an emptied attribute entirely, so a span whose only style was a mark has no
            // attributes left and is unwrapped below.
            if (rest.isEmpty()) el.removeAttr("style") else el.attr("style", rest)
            if (el.normalName() == "span" && el.attributes().isEmpty()) el.unwrap()
        }
        return doc.body().html()
    }

    /** `rgba(r, g, b, 1.0)` form of [c], as it appears in a style declaration. */
    private fun css(c: Color) = "rgba(${(c.red * 255).toInt()}, ${(c.green * 255).toInt()}, ${(c.blue * 255).toInt()}, 1.0)"
}
