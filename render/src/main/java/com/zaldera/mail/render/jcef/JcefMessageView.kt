package com.zaldera.mail.render.jcef

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import com.zaldera.mail.render.MessageContent
import com.zaldera.mail.render.MessageView
import com.zaldera.mail.render.MessageViewEvent
import com.zaldera.mail.render.MessageViewState
import com.zaldera.mail.render.MessageViewStyle
import com.zaldera.mail.render.PlainTextMessageView
import com.zaldera.mail.render.ViewerDocument
import com.zaldera.mail.render.countMatches
import java.awt.GraphicsEnvironment

/**
 * Chromium engine (JCEF): the message's [ViewerDocument] in a pooled off-screen browser
 * ([JcefPool]), scripts off and no network but what [JcefBrowserHost] serves. Find highlights in the
 * page, and the match count comes from the message text. Without a browser (CEF can't start) the
 * message shows as text and [MessageViewEvent.EngineUnavailable] says why.
 */
object JcefMessageView : MessageView {
    override val engine: String = "jcef"
    override val supportsFind = true

    /** Whether a browser can be had: the JCEF classes are there and CEF starts. */
    fun isAvailable(): Boolean = JcefRuntime.isPresent && JcefRuntime.app() != null

    /** Starts CEF and parks one browser, so the first message doesn't wait for either. */
    fun warmUp() {
        JcefPool.acquire()?.let(JcefPool::release)
    }

    fun shutdown() = JcefRuntime.shutdown()

    @Composable
    override fun Content(
        content: MessageContent,
        style: MessageViewStyle,
        state: MessageViewState,
        modifier: Modifier,
        onEvent: (MessageViewEvent) -> Unit,
    ) {
        val host = remember { JcefPool.acquire() }
        if (host == null) {
            LaunchedEffect(Unit) {
                onEvent(MessageViewEvent.EngineUnavailable(JcefRuntime.failure ?: "JCEF unavailable"))
            }
            PlainTextMessageView.Content(content, style, state, modifier, onEvent)
            return
        }
        DisposableEffect(host) { onDispose { JcefPool.release(host) } }

        val document = remember(content, style) { ViewerDocument.prepare(content, style) }
        LaunchedEffect(host, document) {
            JcefRuntime.awaitReady()
            host.show(JcefBrowserHost.Page(content.key, document, content, onEvent))
        }
        val text = remember(content) {
            when (content) {
                is MessageContent.Plain -> content.text
                is MessageContent.Html -> content.plainText
            }
        }
        DisposableEffect(state, content.key, host) {
            var lastQuery = ""
            var lastCase = false
            var current = 0
            state.attach(object : MessageViewState.Controller {
                override fun find(query: String, forward: Boolean, matchCase: Boolean) {
                    val total = countMatches(text, query, matchCase)
                    // The same query steps through the matches, wrapping at either end; a new one
                    // starts at the first.
                    val again = query == lastQuery && matchCase == lastCase
                    current = when {
                        total == 0 -> 0
                        !again -> 1
                        forward -> current % total + 1
                        else -> if (current <= 1) total else current - 1
                    }
                    lastQuery = query
                    lastCase = matchCase
                    host.find(query, forward, matchCase, again)
                    val r = MessageViewEvent.FindResult(current, total)
                    onEvent(r)
                    state.report(r)
                }

                override fun stopFind() {
                    lastQuery = ""
                    current = 0
                    host.stopFind()
                }

                override fun copySelection() = host.copySelection()
                override fun selectAll() = host.selectAll()
            })
            onDispose { state.attach(null) }
        }
        SwingPanel(
            background = style.background,
            factory = { host.component },
            modifier = if (style.fillHeight) modifier.fillMaxSize() else modifier,
        )
    }
}

/**
 * Scale factor of the default screen device, never below 1. Falls back to 1 when running headless
 * or when the scale can't be read.
 */
fun awtDeviceScale(): Float =
    runCatching {
        // Headless is checked first because AWT throws HeadlessException on screen queries there.
        if (GraphicsEnvironment.isHeadless()) 1f
        else GraphicsEnvironment.getLocalGraphicsEnvironment()
            .defaultScreenDevice
            .defaultConfiguration
            .defaultTransform
            .scaleX
            .toFloat()
    }.getOrDefault(1f).coerceAtLeast(1f)
