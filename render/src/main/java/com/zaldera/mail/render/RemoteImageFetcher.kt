package com.zaldera.mail.render

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Fetches the remote images a message may show once the user allows them. The viewer itself has no
 * network: the page asks for [VirtualOrigin.REMOTE_PATH] URLs and the view answers them from here.
 * Only http(s) raster images are fetched (no SVG), without cookies or referrer, up to [MAX_BYTES];
 * the last answers are kept in a small cache.
 */
class RemoteImageFetcher(
    private val client: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(10))
        .build(),
) {
    private val cache = object : LinkedHashMap<String, InlinePart>(CACHE_ENTRIES, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, InlinePart>?) = size > CACHE_ENTRIES
    }

    /** The image at [url], or null when it can't be had or isn't a raster image. Blocks. */
    fun fetch(url: String): InlinePart? {
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) return null
        synchronized(cache) { cache[url] }?.let { return it }
        val part = runCatching {
            val request = HttpRequest.newBuilder(URI(url))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "image/*")
                .GET()
                .build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
            response.body().use { body ->
                val type = response.headers().firstValue("Content-Type").orElse("")
                    .substringBefore(';').trim().lowercase()
                if (response.statusCode() !in 200..299 || !type.startsWith("image/") || "svg" in type) {
                    null
                } else {
                    val bytes = body.readNBytes(MAX_BYTES + 1)
                    if (bytes.size > MAX_BYTES) null else InlinePart(type, bytes)
                }
            }
        }.getOrNull() ?: return null
        synchronized(cache) { cache[url] = part }
        return part
    }

    companion object {
        const val MAX_BYTES = 10 * 1024 * 1024
        private const val CACHE_ENTRIES = 64
    }
}
