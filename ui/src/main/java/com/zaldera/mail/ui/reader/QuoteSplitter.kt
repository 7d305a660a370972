package com.zaldera.mail.ui.reader

import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * Splits trailing quoted history off a message body. Whenever no quote is
 * recognized, the body is returned untouched with no quoted part.
 *
 * Heuristics cover vendor-quote wrappers (gmail_quote, yahoo_quoted, Outlook
 * and Thunderbird markers, `blockquote[type=cite]`), a trailing top-level
 * `blockquote`, and the plain-text `>` convention.
 */
object QuoteSplitter {

    /**
     * When quoted is null, main is the input string exactly as passed in.
     */
    data class Split(val main: String, val quoted: String?)

    private val ATTRIBUTION = Regex(
        // Endings of an attribution line ("… wrote:") in several languages.
        "(wrote|escribi\\u00f3|a écrit|schrieb|ha scritto|escreveu|skrev|" +
            "napisa\\u0142|написал|yazd\\u0131|écrit)\\s*:\\s*$",
        RegexOption.IGNORE_CASE,
    )

    /** Returns the last blockquote if nothing but blank text follows it on the
     * way up to [body]; otherwise null. */
    private fun lastTrailingBlockquote(body: Element): Element? {
        val bq = body.select("blockquote").lastOrNull() ?: return null
        var n: Node? = bq
        /**
         * Any non-blank sibling after the blockquote or after one of its ancestors means it is not
         * trailing.
         */
        while (n != null && n !== body) {
            var s = n.nextSibling()
            while (s != null) {
                if (s is TextNode && s.text().isNotBlank()) return null
                if (s is Element && s.text().isNotBlank()) return null
                s = s.nextSibling()
            }
            n = n.parent()
        }
        return bq
    }

    fun splitHtml(html: String): Split {
        val doc = Jsoup.parse(html)
        val body = doc.body()
        // Vendor markers take precedence over the trailing-blockquote fallback, and the first
        // match in document order wins.
        val marker = body.selectFirst(
            "div.gmail_quote, div.yahoo_quoted, div#divRplyFwdMsg, " +
                "div#appendonsend, div.moz-cite-prefix, blockquote[type=cite]",
        ) ?: lastTrailingBlockquote(body) ?: return Split(html, null)

        // Fold from where the attribution line starts ("… wrote:" above the
        // quote) when that's recognizable.
        val start = attributionBefore(marker) ?: marker
        val moved = mutableListOf<Node>()
        var cur: Node? = start
        while (cur != null) { moved.add(cur); cur = cur.nextSibling() }
        // Everything following the start's ancestors, up to the body, belongs
        // to the quote as well.
        var up = start.parent()
        // Taking later siblings of each ancestor moves everything after start in document order,
        // below body, into the quote.
        while (up != null && up !== body) {
            var s = up.nextSibling()
            while (s != null) { moved.add(s); s = s.nextSibling() }
            up = up.parent()
        }

        val quotedHtml = moved.joinToString("") { it.outerHtml() }
        if (quotedHtml.isBlank() || Jsoup.parse(quotedHtml).text().isBlank()) {
            return Split(html, null)
        }
        moved.forEach { it.remove() }
        // If the quote held all the content, the body is kept whole instead of leaving an empty
        // main part.
        if (body.text().isBlank() && body.select("img").isEmpty()) {
            return Split(html, null)
        }
        // main is the document as jsoup re-serializes it, not the input text.
        return Split(doc.outerHtml(), quotedHtml)
    }

    private fun attributionBefore(marker: Element): Node? {
        // Skip blank text and <br> elements directly before the marker, then
        // check whether the node there reads like an attribution line.
        var p: Node? = marker.previousSibling()
        while (p is TextNode && p.text().isBlank()) p = p.previousSibling()
        while (p is Element && p.normalName() == "br") p = p.previousSibling()
        val text = when (p) {
            is TextNode -> p.text()
            is Element -> p.text()
            else -> return null
        }
        // The length cap stops a long paragraph that happens to end in "wrote:" from being folded.
        return if (ATTRIBUTION.containsMatchIn(text.trim()) && text.length < 300) p else null
    }

    fun splitPlain(text: String): Split {
        // trimEnd drops trailing blank lines so the backward scan starts on content.
        val lines = text.replace("\r\n", "\n").trimEnd().lines()
        // Allow a trailing block of `>`-lines with blank separators between.
        var i = lines.size
        while (i > 0 && (lines[i - 1].startsWith(">") || lines[i - 1].isBlank())) i--
        if (i == lines.size || lines.subList(i, lines.size).none { it.startsWith(">") }) {
            return Split(text, null)
        }
        // Pull the attribution line above the quote into the fold too.
        var cut = i
        // E.g. ["Hi", "", "X wrote:", ">a", ">b"] gives i=3, cut=2, main "Hi", quoted starting at
        // "X wrote:".
        if (cut > 0 && ATTRIBUTION.containsMatchIn(lines[cut - 1].trim())) cut -= 1
        if (cut == 0) return Split(text, null) // the whole body is quote
        return Split(
            lines.subList(0, cut).joinToString("\n").trimEnd(),
            lines.subList(cut, lines.size).joinToString("\n"),
        )
    }
}
