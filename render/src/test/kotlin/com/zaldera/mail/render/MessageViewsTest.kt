package com.zaldera.mail.render

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import com.zaldera.mail.render.jcef.JcefRuntime
import com.zaldera.mail.render.jfx.JfxMessageView
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertSame

class MessageViewsTest {
    private val style = MessageViewStyle(textColor = Color.Black, linkColor = Color.Blue, background = Color.White)

    @Test
    fun `the viewer is picked by setting and by what is available`() {
        assertSame(PlainTextMessageView, MessageViews.create("text"))
        assertSame(JfxMessageView, MessageViews.create("JavaFX"))
        // This runtime has no JetBrains JCEF: the best view is the text one, and the reason is kept.
        assertSame(PlainTextMessageView, MessageViews.create(null))
        assertNotNull(JcefRuntime.failure)
    }

    @Test
    fun `the viewer document carries the style and the reading font`() {
        val serif = style.copy(serif = true, fontSize = style.fontSize * 1.25f)
        val doc = ViewerDocument.prepare(MessageContent.Plain("k", "Dear <Ann>,\nsee you"), serif)
        assertContains(doc, "font-family:${ViewerDocument.SERIF_STACK};font-size:17px")
        assertContains(doc, "Dear &lt;Ann&gt;,")
        assertContains(doc, "body{background:#ffffff;color:#000000")
        assertNotNull(ViewerDocument.serifFontBytes(400))
        assertNotNull(ViewerDocument.serifFontBytes(700))

        // Designed mail keeps its colours; in the dark theme it sits on a light paper card.
        val designed = MailSanitizer.sanitize("<table width=\"600\" bgcolor=\"#ffeecc\"><tr><td>Sale</td></tr></table>")
        val dark = ViewerDocument.prepare(MessageContent.Html("d", designed), style.copy(darkTheme = true))
        assertContains(dark, "body{background:#fff;border-radius:6px")
        assertFalse("color:#000000" in dark)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the plain-text view finds matches and steps through them`() = runComposeUiTest {
        val state = MessageViewState()
        setContent {
            PlainTextMessageView.Content(MessageContent.Plain("k", "apple, Apple and pineapple"), style, state, Modifier) {}
        }
        fun find(q: String, forward: Boolean = true, matchCase: Boolean = false): MessageViewEvent.FindResult? {
            runOnIdle { state.find(q, forward, matchCase) }
            return state.findResult
        }
        assertEquals(MessageViewEvent.FindResult(1, 3), find("apple"))
        assertEquals(MessageViewEvent.FindResult(2, 3), find("apple"))
        assertEquals(MessageViewEvent.FindResult(3, 3), find("apple"))
        assertEquals(MessageViewEvent.FindResult(1, 3), find("apple"))
        assertEquals(MessageViewEvent.FindResult(3, 3), find("apple", forward = false))
        assertEquals(MessageViewEvent.FindResult(1, 1), find("Apple", matchCase = true))
        assertEquals(MessageViewEvent.FindResult(0, 0), find("pear"))
        find("")
        assertEquals(null, state.findResult)
    }

    @Test
    fun `html read as text keeps the lines of a preformatted block`() {
        assertEquals("Log:\n\nline one\nline two", PlainTextMessageView.htmlToText("<p>Log:</p><pre>line one\nline two</pre>"))
    }
}
