package com.zaldera.mail.render.jfx

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import com.zaldera.mail.render.MessageContent
import com.zaldera.mail.render.MessageView
import com.zaldera.mail.render.MessageViewEvent
import com.zaldera.mail.render.MessageViewState
import com.zaldera.mail.render.MessageViewStyle
import com.zaldera.mail.render.RemoteImageFetcher
import com.zaldera.mail.render.ViewerDocument
import com.zaldera.mail.render.VirtualResources
import java.util.Base64
import javafx.application.Platform
import javafx.concurrent.Worker
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.web.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * JavaFX WebView engine: the message's [ViewerDocument] in a WebView inside a [JFXPanel], scripts
 * off. The WebView loads nothing on its own: before loading, every virtual URL of the document
 * (`cid:` parts, allowed remote images, the bundled fonts) is replaced by a `data:` URI of what
 * [VirtualResources] answers, and nothing else resolves. A link the user follows is reported, not
 * opened; once a document loads, its height is reported. The WebView has no find, so [supportsFind]
 * stays false.
 */
object JfxMessageView : MessageView {
    override val engine: String = "javafx"

    /** Remote images, when a message allows them. */
    private val fetcher: RemoteImageFetcher get() = ViewerDocument.fetcher

    // Virtual URLs as the sanitizer and ViewerDocument write them: quoted or inside url(...).
    private val VIRTUAL = Regex("(?<=[\"'(])/(?:cid/|remote\\?u=|font/)[^\"')\\s]*")

    @Composable
    override fun Content(
        content: MessageContent,
        style: MessageViewStyle,
        state: MessageViewState,
        modifier: Modifier,
        onEvent: (MessageViewEvent) -> Unit,
    ) {
        val host = remember { Host() }
        SideEffect { host.onEvent = onEvent }
        DisposableEffect(host) { onDispose { host.dispose() } }
        LaunchedEffect(host, content, style) {
            val document = withContext(Dispatchers.IO) { inlined(ViewerDocument.prepare(content, style), content) }
            host.show(content.key, document, style.zoomPercent / 100.0)
        }
        DisposableEffect(state, host) {
            state.attach(object : MessageViewState.Controller {
                override fun find(query: String, forward: Boolean, matchCase: Boolean) {}
                override fun stopFind() {}
                override fun copySelection() = host.copySelection()
                override fun selectAll() = host.selectAll()
            })
            onDispose { state.attach(null) }
        }
        SwingPanel(
            background = style.background,
            factory = { host.panel },
            modifier = if (style.fillHeight) modifier.fillMaxSize() else modifier,
        )
    }

    /** [document] with its virtual URLs replaced by `data:` URIs; those that resolve to nothing go empty. */
    internal fun inlined(document: String, content: MessageContent): String =
        VIRTUAL.replace(document) { m ->
            VirtualResources.resolve(m.value, content, fetcher)
                ?.let { "data:${it.mimeType};base64," + Base64.getEncoder().encodeToString(it.bytes) }
                ?: ""
        }

    /** One WebView in a Swing panel; the view itself lives on the JavaFX thread. */
    private class Host {
        /** Creating the panel starts the JavaFX toolkit. */
        val panel = JFXPanel()

        @Volatile
        var onEvent: (MessageViewEvent) -> Unit = {}
        private var web: WebView? = null
        private var key = ""
        private var document = ""

        init {
            Platform.setImplicitExit(false)
            Platform.runLater {
                val view = WebView()
                val engine = view.engine
                engine.isJavaScriptEnabled = false
                engine.loadWorker.stateProperty().addListener { _, _, s ->
                    if (s == Worker.State.SUCCEEDED) {
                        onEvent(MessageViewEvent.Painted(key))
                        // The page draws in its own surface: the reader sizes the box to the document.
                        val height = runCatching {
                            engine.executeScript("document.documentElement.getBoundingClientRect().height") as Number
                        }.getOrNull()
                        if (height != null) onEvent(MessageViewEvent.ContentHeight(height.toFloat() * view.zoom.toFloat()))
                    }
                }
                engine.setOnStatusChanged { e -> onEvent(MessageViewEvent.LinkHover(e.data?.takeIf { it.isNotBlank() })) }
                // A followed link changes the location: report it and put the message back.
                engine.locationProperty().addListener { _, _, location ->
                    if (!location.isNullOrBlank() && location != "about:blank") {
                        onEvent(MessageViewEvent.LinkClicked(location, null, false))
                        Platform.runLater { engine.loadContent(document, "text/html") }
                    }
                }
                panel.scene = Scene(view)
                web = view
                if (document.isNotEmpty()) engine.loadContent(document, "text/html")
            }
        }

        fun show(key: String, document: String, zoom: Double) = Platform.runLater {
            this.key = key
            this.document = document
            web?.let {
                it.zoom = zoom
                it.engine.loadContent(document, "text/html")
            }
        }

        fun copySelection() = Platform.runLater {
            val text = runCatching { web?.engine?.executeScript("window.getSelection().toString()") as? String }.getOrNull()
            if (!text.isNullOrEmpty()) Clipboard.getSystemClipboard().setContent(ClipboardContent().apply { putString(text) })
        }

        fun selectAll() = Platform.runLater {
            runCatching { web?.engine?.executeScript("document.execCommand('selectAll')") }
        }

        fun dispose() = Platform.runLater {
            web?.engine?.load(null)
            web = null
        }
    }
}
