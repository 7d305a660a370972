package com.zaldera.mail.render

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The synthetic web origin a rendered mail body is loaded under, and the virtual paths its
 * resources are addressed by:
 *  - `/cid/<contentId>` inline part (cid:)
 *  - `/remote?u=<percent-encoded original>` remote content
 */
public object VirtualOrigin {
    public const val ORIGIN: String = "https://message.mailviewer.example"
    public const val CID_PATH: String = "/cid/"
    public const val REMOTE_PATH: String = "/remote?u="

    /**
     * Example: id "a@b" becomes "/cid/a%40b"; contentIdOf decodes it back.
     */
    public fun cidUrl(contentId: String): String = CID_PATH + URLEncoder.encode(contentId, "UTF-8")

    public fun remoteUrl(url: String): String = REMOTE_PATH + URLEncoder.encode(url, "UTF-8")

    /** Extract the content-id from a virtual cid URL, or null if [url] isn't one. */
    public fun contentIdOf(url: String): String? {
        // Also accepts origin-relative URLs.
        val path = url.removePrefix(ORIGIN)
        if (!path.startsWith(CID_PATH)) return null
        // Drops a trailing query; the encoded id itself never contains a literal '?'.
        return URLDecoder.decode(path.removePrefix(CID_PATH).substringBefore('?'), "UTF-8")
    }

    /** Extract the original remote URL from a virtual remote URL, or null if [url] isn't one. */
    public fun remoteOf(url: String): String? {
        val path = url.removePrefix(ORIGIN)
        if (!path.startsWith(REMOTE_PATH)) return null
        // No query stripping: remoteUrl percent-encoded the original's own '?' and '&'.
        return URLDecoder.decode(path.removePrefix(REMOTE_PATH), "UTF-8")
    }
}
