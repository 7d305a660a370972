/*
 * Performs an HTTP GET that follows redirects by hand, making at most five requests, and checks
 * every hop's URL with UpdateFeed.allowedUrl before connecting. A 200 response's body stream and
 * declared length go to the caller's lambda, whose result get returns. IOExceptions and 5xx codes
 * become OFFLINE; other non-200 codes and redirect problems become BAD_FEED. Each connection is
 * disconnected in finally.
 */
package com.zaldera.mail.desktop.update

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI

/**
 * headers is called once per hop with that hop's URI, so extra headers can differ per host.
 */
class HttpGetter(private val headers: (URI) -> Map<String, String> = { emptyMap() }) : UpdateHttp {
    override fun <T> get(url: String, body: (InputStream, Long) -> T): T {
        var current = url
        // Five 3xx responses in a row exhaust the loop and reach the "too many redirects" error.
        repeat(5) {
            if (!UpdateFeed.allowedUrl(current)) {
                throw UpdateException(UpdateError.BAD_FEED, "insecure url")
            }

            val c = URI(current).toURL().openConnection() as HttpURLConnection
            try {
                // Automatic redirects are off so the allowedUrl check also covers redirect
                // targets.
                c.instanceFollowRedirects = false
                c.useCaches = false
                c.connectTimeout = 15_000
                c.readTimeout = 30_000
                c.setRequestProperty("User-Agent", "1BMail-Updater")
                c.setRequestProperty("Accept-Encoding", "identity")
                headers(URI(current)).forEach { (name, value) -> c.setRequestProperty(name, value) }

                val code = try {
                    c.responseCode
                } catch (e: IOException) {
                    throw UpdateException(UpdateError.OFFLINE, e.message ?: "network", e)
                }

                if (code in 300..399) {
                    val location = c.getHeaderField("Location")
                        ?: throw UpdateException(UpdateError.BAD_FEED, "redirect without location")
                    current = try {
                        URI(current).resolve(location).toString()
                    } catch (e: IllegalArgumentException) {
                        throw UpdateException(UpdateError.BAD_FEED, "bad redirect location", e)
                    }
                    return@repeat
                }
                if (code != 200) {
                    throw UpdateException(if (code >= 500) UpdateError.OFFLINE else UpdateError.BAD_FEED, "HTTP $code")
                }

                // contentLengthLong is -1 when the server sends no length.
                c.inputStream.use { input ->
                    return body(input, c.contentLengthLong)
                }
            } catch (e: UpdateException) {
                throw e
            } catch (e: IOException) {
                throw UpdateException(UpdateError.OFFLINE, e.message ?: "network", e)
            } finally {
                c.disconnect()
            }
        }
        throw UpdateException(UpdateError.BAD_FEED, "too many redirects")
    }
}
