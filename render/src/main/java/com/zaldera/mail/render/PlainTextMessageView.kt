/*
 * Shows a message as selectable native text whose links are clickable and whose find matches are
 * highlighted, with HTML messages shown through their plain-text form. Content keeps the find
 * query, case flag and 1-based current match in state that resets when content.key changes. It
 * attaches a controller to MessageViewState; each find call updates that state and reports the
 * position. The annotated string is then rebuilt from it by buildLinkedText. htmlToText and walk
 * are a separate public path that flattens HTML into plain text with quote prefixes, bullets and
 * paragraph gaps.
 */
package com.zaldera.mail.render

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * Native-text engine: a [SelectionContainer] [BasicText] with our own highlighting, so we own find
 * (match count + highlight). Plain-text mode shows the text as-is; HTML mode shows its flattened
 * plain text.
 */
object PlainTextMessageView : MessageView {

    // Web URLs, mailto: links and bare e-mail addresses.
    private val LINK = Regex("\\b((?:https?://|www\\.)[^\\s<>\"]+[^\\s<>\".,;:!?)\\]]|mailto:[^\\s<>\"]+|[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,})")

    override val engine = "text"
    override val supportsFind = true

    @Composable
    override fun Content(
        content: MessageContent,
        style: MessageViewStyle,
        state: MessageViewState,
        modifier: Modifier,
        onEvent: (MessageViewEvent) -> Unit,
    ) {
        // Recomputed only when content changes; HTML content is not flattened here but read from
        // its plainText.
        val text = remember(content) {
            when (content) {
                is MessageContent.Plain -> content.text
                is MessageContent.Html -> content.plainText
            }
        }
        // Keyed on content.key so that opening another message drops the old query and its
        // highlights.
        var findQuery by remember(content.key) { mutableStateOf("") }
        var findCase by remember(content.key) { mutableStateOf(false) }
        var current by remember(content.key) { mutableIntStateOf(0) } // 1-based current match

        // The controller is re-attached whenever state or the message changes, and onDispose
        // detaches it so state stops calling into a view that has left composition.
        DisposableEffect(state, content.key) {
            state.attach(object : MessageViewState.Controller {
                override fun find(query0: String, forward: Boolean, matchCase0: Boolean) {
                    val total = countMatches(text, query0, matchCase0)
                    // A new query or case flag starts at match 1; otherwise the position wraps,
                    // e.g. with 5 matches forward from 5 gives 5 % 5 + 1 = 1 and backward from 1
                    // gives 5.
                    current = when {
                        total == 0 -> 0
                        query0 != findQuery || matchCase0 != findCase -> 1
                        forward -> current % total + 1
                        else -> if (current <= 1) total else current - 1
                    }
                    // Stored only after the comparison above, so that comparison sees the previous
                    // query and flag.
                    findQuery = query0; findCase = matchCase0
                    val r = MessageViewEvent.FindResult(current, total)
                    // The same result goes to the caller's callback and to the shared state.
                    onEvent(r); state.report(r)
                }

                // Clearing the query removes every highlight on the next rebuild; the case flag is
                // kept.
                override fun stopFind() { findQuery = ""; current = 0 }
                override fun selectAll() {}
                override fun copySelection() {}
            })
            onDispose { state.attach(null) }
        }

        // Our content is on screen as soon as we compose it.
        LaunchedEffect(content.key) { onEvent(MessageViewEvent.Painted(content.key)) }

        // Zoom scales size and line height together, e.g. 150 percent gives z = 1.5 and turns 14sp
        // into 21sp.
        val z = style.zoomPercent / 100f
        val textStyle = TextStyle(
            color = style.textColor,
            fontSize = style.fontSize * z,
            fontFamily = style.fontFamily,
            lineHeight = style.lineHeight * z,
        )
        // current is a key, so stepping between matches rebuilds the string and moves the strong
        // highlight.
        val annotated = remember(text, findQuery, findCase, current, style.linkColor) {
            buildLinkedText(text, style.linkColor, findQuery, findCase, current, onEvent)
        }

        // Accessibility services get the whole plain text as one value, without link or highlight
        // spans.
        val base = modifier
            .background(style.background)
            .padding(horizontal = 4.dp, vertical = 2.dp)
            .semantics { this.text = AnnotatedString(text) }

        // Scrolls itself only in fill-height mode; otherwise the text takes its full height and
        // the parent decides.
        Box(
            modifier = (if (style.fillHeight) base.verticalScroll(rememberScrollState()) else base),
            contentAlignment = Alignment.TopStart,
        ) {
            // Selection handles take the link color and the selected range takes the selection
            // color.
            CompositionLocalProvider(
                LocalTextSelectionColors provides TextSelectionColors(style.linkColor, style.selectionColor),
            ) {
                SelectionContainer {
                    BasicText(annotated, style = textStyle)
                }
            }
        }
    }

    /** Builds the annotated string: linkified runs (clickable → [MessageViewEvent.LinkClicked]) plus
     *  match highlights, with [findCurrent] distinguished. */
    private fun buildLinkedText(
        text: String,
        linkColor: Color,
        findQuery: String,
        findCase: Boolean,
        findCurrent: Int,
        onEvent: (MessageViewEvent) -> Unit,
    ): AnnotatedString = buildAnnotatedString {
        // The whole text goes in first, so regex and indexOf offsets index straight into the built
        // string.
        append(text)
        // Links first, so a highlight added later layers on top.
        for (m in LINK.findAll(text)) {
            val raw = m.value
            val url = when {
                raw.startsWith("mailto:") -> raw
                "://" in raw -> raw
                raw.contains('@') -> "mailto:$raw"
                else -> "https://$raw"
            }
            // IntRange.last is inclusive, so the end offset is last + 1 to fit the exclusive end
            // that addLink takes.
            addLink(
                LinkAnnotation.Clickable(
                    tag = url,
                    styles = TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)),
                    linkInteractionListener = { onEvent(MessageViewEvent.LinkClicked(url, raw, false)) },
                ),
                m.range.first, m.range.last + 1,
            )
        }
        if (findQuery.isNotEmpty()) {
            // Matching ignores case in the text itself, so the indices fit it even where
            // lowercasing would change its length.
            var idx = text.indexOf(findQuery, ignoreCase = !findCase); var n = 0
            // n counts matches from 1 to line up with current. The search resumes after each match
            // end, so matches never overlap: "aaa" with query "aa" yields one match.
            while (idx >= 0) {
                n++
                val bg = if (n == findCurrent) HIGHLIGHT_CURRENT else HIGHLIGHT
                // Added after the links, so a match inside a link shows the highlight colors on
                // top of the link span.
                addStyle(SpanStyle(background = bg, color = FIND_FG), idx, idx + findQuery.length)
                idx = text.indexOf(findQuery, idx + findQuery.length, ignoreCase = !findCase)
            }
        }
    }

    // ---- HTML → text (lossless enough for reading/scanning) -------------------------------

    /** Converts HTML to readable plain text: block structure kept, tables as column-spaced rows,
     *  quotes prefixed, lists bulleted, style/script/head/title dropped. */
    fun htmlToText(html: String): String {
        // Parsing, then dropping non-content elements, walking the body and normalizing whitespace
        // must run in this order; whitespace is collapsed only after the walk has placed its
        // newlines.
        val doc = Jsoup.parse(html)
        doc.select("style, script, head, title").remove()
        val out = StringBuilder()
        doc.body().childNodes().forEach { walk(out, it, quoteDepth = 0) }
        // Each line loses trailing blanks, runs of spaces or tabs shrink to one space, and
        // blank-line runs shrink to a single empty line before the ends are trimmed.
        return out.lineSequence()
            .joinToString("\n") { it.trimEnd() }
            .replace(Regex("[ \\t]+"), " ")
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }

    /**
     * Block tags start and end on their own line; PARAGRAPHS tags add one more newline, leaving a
     * blank line after them.
     */
    private val BLOCKS = setOf("p", "div", "li", "ul", "ol", "tr", "table", "h1", "h2", "h3", "h4", "blockquote", "pre", "section", "article", "header", "footer")
    private val PARAGRAPHS = setOf("p", "h1", "h2", "h3", "table")

    private fun walk(sb: StringBuilder, node: Node, quoteDepth: Int) {
        when (node) {
            is TextNode -> {
                // Inside <pre> the text keeps its own line breaks.
                val inPre = generateSequence(node.parentNode()) { it.parentNode() }.any { it.nodeName() == "pre" }
                sb.append((if (inPre) node.wholeText else node.text()).replace(' ', ' '))
            }
            is Element -> {
                val tag = node.normalName()
                val block = tag in BLOCKS
                val q = if (tag == "blockquote") quoteDepth + 1 else quoteDepth
                // Breaks the line only when output is not already at a line start, so nested
                // blocks do not stack empty lines.
                if (block && sb.isNotEmpty() && !sb.endsWith("\n")) sb.append('\n')
                // One marker per quote level, e.g. a blockquote inside a blockquote prefixes "> >
                // ".
                if (block && q > 0) sb.append("> ".repeat(q))
                if (tag == "li") sb.append("• ")
                // The marker is repeated after a br so every line of a quoted block stays marked.
                if (tag == "br") sb.append('\n').append("> ".repeat(q))
                node.childNodes().forEach { walk(sb, it, q) }
                // Table cells get a column gap so rows scan as rows, not smashed words.
                if (tag == "td" || tag == "th") sb.append("  ")
                if (block && !sb.endsWith("\n")) sb.append('\n')
                // Runs after the block newline above, so a paragraph ends with two newlines.
                if (tag in PARAGRAPHS) sb.append('\n')
            }
        }
    }

    private val HIGHLIGHT = Color(0xFFFFE58F)        // soft yellow
    private val HIGHLIGHT_CURRENT = Color(0xFFFFB900) // current match
    /**
     * One dark text color is kept for both highlight backgrounds so matched text stays readable on
     * either.
     */
    private val FIND_FG = Color(0xFF1B1B1B)
}
