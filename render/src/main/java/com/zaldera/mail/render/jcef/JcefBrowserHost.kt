package com.zaldera.mail.render.jcef

import com.zaldera.mail.render.InlinePart
import com.zaldera.mail.render.MessageContent
import com.zaldera.mail.render.MessageViewEvent
import com.zaldera.mail.render.RemoteImageFetcher
import com.zaldera.mail.render.VirtualOrigin
import com.zaldera.mail.render.VirtualResources
import java.awt.Component
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.cef.CefApp
import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefCallback
import org.cef.handler.CefDisplayHandlerAdapter
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefRequestHandler
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.handler.CefResourceHandler
import org.cef.handler.CefResourceHandlerAdapter
import org.cef.handler.CefResourceRequestHandler
import org.cef.handler.CefResourceRequestHandlerAdapter
import org.cef.misc.BoolRef
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

/**
 * One off-screen Chromium browser that shows message documents under [VirtualOrigin.ORIGIN].
 * Every request the page makes is answered here: the document itself, its `cid:` parts, the remote
 * images the user allowed (through [fetcher]) and the bundled fonts; nothing else loads. A link the
 * user follows is not opened but reported, as are hovers, paints, the page's height and renderer
 * crashes.
 */
class JcefBrowserHost(app: CefApp, private val fetcher: RemoteImageFetcher) {

    /** What the browser shows and whom it tells. */
    class Page(
        val key: String,
        val html: String,
        val content: MessageContent,
        val onEvent: (MessageViewEvent) -> Unit,
    )

    @Volatile
    private var page: Page? = null
    private val loads = AtomicLong()
    private val client: CefClient = app.createClient()
    val browser: CefBrowser

    init {
        client.addRequestHandler(Requests())
        client.addDisplayHandler(object : CefDisplayHandlerAdapter() {
            override fun onStatusMessage(browser: CefBrowser?, value: String?) {
                page?.onEvent?.invoke(MessageViewEvent.LinkHover(value?.takeIf { it.isNotBlank() }))
            }
        })
        client.addLoadHandler(object : CefLoadHandlerAdapter() {
            override fun onLoadEnd(browser: CefBrowser?, frame: CefFrame?, httpStatusCode: Int) {
                val p = page ?: return
                if (frame?.isMain != true || !frame.url.orEmpty().startsWith(DOCUMENT)) return
                p.onEvent(MessageViewEvent.Painted(p.key))
                // Scripts are off, so the page's height comes from the DevTools protocol: the
                // reader sizes the message box to it.
                runCatching {
                    browser?.devToolsClient?.executeDevToolsMethod("Page.getLayoutMetrics")?.thenAccept { json ->
                        val size = Json.parseToJsonElement(json).jsonObject["cssContentSize"]?.jsonObject
                        val height = size?.get("height")?.jsonPrimitive?.floatOrNull
                        if (height != null && page === p) p.onEvent(MessageViewEvent.ContentHeight(height))
                    }
                }
            }
        })
        browser = client.createBrowser(BLANK, true, false, JcefRuntime.requestContext())
        browser.createImmediately()
    }

    /** The AWT component the browser paints into. */
    val component: Component get() = browser.uiComponent

    /** Loads [p]'s document; each call is a fresh navigation. */
    fun show(p: Page) {
        page = p
        browser.loadURL(DOCUMENT + loads.incrementAndGet())
    }

    fun find(query: String, forward: Boolean, matchCase: Boolean, findNext: Boolean) =
        browser.find(query, forward, matchCase, findNext)

    fun stopFind() = browser.stopFinding(true)

    fun copySelection() {
        browser.focusedFrame?.copy()
    }

    fun selectAll() {
        (browser.focusedFrame ?: browser.mainFrame)?.selectAll()
    }

    /** Clears the browser for the next borrower. */
    fun recycle() {
        page = null
        browser.stopFinding(true)
        browser.loadURL(BLANK)
    }

    fun dispose() {
        page = null
        browser.setCloseAllowed()
        browser.close(true)
        client.dispose()
    }

    /** The document, or the part of it that [url] names. */
    private fun serve(url: String): InlinePart? {
        if (url == BLANK) return InlinePart("text/html", ByteArray(0))
        val p = page ?: return null
        return if (url.startsWith(DOCUMENT)) InlinePart("text/html", p.html.toByteArray(Charsets.UTF_8))
        else VirtualResources.resolve(url, p.content, fetcher)
    }

    private inner class Requests : CefRequestHandlerAdapter() {
        override fun onBeforeBrowse(
            browser: CefBrowser?, frame: CefFrame?, request: CefRequest?, userGesture: Boolean, isRedirect: Boolean,
        ): Boolean {
            val url = request?.url ?: return true
            if (url.startsWith(VirtualOrigin.ORIGIN + "/")) return false
            // A followed link: the host decides what to open, the message stays.
            if (userGesture) page?.let { p -> p.onEvent(linkClicked(p, url)) }
            return true
        }

        override fun onOpenURLFromTab(browser: CefBrowser?, frame: CefFrame?, targetUrl: String?, userGesture: Boolean): Boolean {
            val p = page
            if (userGesture && p != null && targetUrl != null) p.onEvent(linkClicked(p, targetUrl))
            return true
        }

        override fun getResourceRequestHandler(
            browser: CefBrowser?, frame: CefFrame?, request: CefRequest?, isNavigation: Boolean, isDownload: Boolean,
            requestInitiator: String?, disableDefaultHandling: BoolRef?,
        ): CefResourceRequestHandler = Resources

        override fun onRenderProcessTerminated(
            browser: CefBrowser?, status: CefRequestHandler.TerminationStatus?, errorCode: Int, errorString: String?,
        ) {
            page?.onEvent?.invoke(MessageViewEvent.RendererCrashed)
        }
    }

    /** A click, flagged when the sanitizer found the link's text showing another site. */
    private fun linkClicked(p: Page, url: String): MessageViewEvent.LinkClicked {
        val shown = (p.content as? MessageContent.Html)?.sanitized?.suspiciousLinks?.firstOrNull { it.target == url }
        return MessageViewEvent.LinkClicked(url, shown?.visibleText, shown != null)
    }

    private val Resources = object : CefResourceRequestHandlerAdapter() {
        override fun getResourceHandler(browser: CefBrowser?, frame: CefFrame?, request: CefRequest?): CefResourceHandler {
            val url = request?.url.orEmpty()
            return Served { if (url.startsWith(VirtualOrigin.ORIGIN)) serve(url) else null }
        }
    }

    /** Answers one request with [part], or with 404 when there is none. */
    private class Served(private val load: () -> InlinePart?) : CefResourceHandlerAdapter() {
        @Volatile
        private var part: InlinePart? = null
        private var offset = 0

        override fun processRequest(request: CefRequest?, callback: CefCallback?): Boolean {
            // The part may need a network fetch, so it is made off the browser's IO thread.
            LOADER.execute {
                part = runCatching(load).getOrNull()
                callback?.Continue()
            }
            return true
        }

        override fun getResponseHeaders(response: CefResponse?, responseLength: IntRef?, redirectUrl: StringRef?) {
            response?.status = if (part == null) 404 else 200
            response?.mimeType = part?.mimeType ?: "text/plain"
            responseLength?.set(part?.bytes?.size ?: 0)
        }

        override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback?): Boolean {
            val bytes = part?.bytes ?: return false
            val n = minOf(bytesToRead, bytes.size - offset)
            if (n <= 0) {
                bytesRead.set(0)
                return false
            }
            System.arraycopy(bytes, offset, dataOut, 0, n)
            offset += n
            bytesRead.set(n)
            return true
        }
    }

    private companion object {
        val DOCUMENT = VirtualOrigin.ORIGIN + "/message?n="
        val BLANK = VirtualOrigin.ORIGIN + "/blank"
        val LOADER = Executors.newCachedThreadPool { r -> Thread(r, "message-resources").apply { isDaemon = true } }
    }
}
