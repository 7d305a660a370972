package com.zaldera.mail.render

import kotlinx.coroutines.runBlocking

/**
 * Answers the virtual URLs of a viewer document ([VirtualOrigin]): inline `cid:` parts from the
 * content's [InlineResources], remote images through the [RemoteImageFetcher] only when the
 * content allows them, and the bundled fonts [ViewerDocument] declares under [FONT_PATH].
 */
internal object VirtualResources {
    const val FONT_PATH: String = "/font/"

    /** The bytes for [url], or null when it names nothing this content may load. Blocks. */
    fun resolve(url: String, content: MessageContent, fetcher: RemoteImageFetcher): InlinePart? {
        val html = content as? MessageContent.Html
        VirtualOrigin.contentIdOf(url)?.let { id ->
            return html?.let { runBlocking { runCatching { it.inline.load(id) }.getOrNull() } }
        }
        VirtualOrigin.remoteOf(url)?.let { remote ->
            return if (html?.allowRemote == true) fetcher.fetch(remote) else null
        }
        val path = url.removePrefix(VirtualOrigin.ORIGIN)
        if (path.startsWith(FONT_PATH)) {
            return ViewerDocument.fontBytes(path.removePrefix(FONT_PATH))?.let { InlinePart("font/ttf", it) }
        }
        return null
    }
}
