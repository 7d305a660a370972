package com.zaldera.mail.core.pro.newsletters

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * RFC 8058 one-click unsubscribing: POST `List-Unsubscribe=One-Click` to an `https://`
 * List-Unsubscribe URL with `Content-Type: application/x-www-form-urlencoded`. A 2xx (after
 * same-sender redirects) is the sole success signal; any other status is a failure. No response
 * body is interpreted.
 *
 * [unsubscribe] is the entry point — it runs the whole request chain and fails closed on a redirect that
 * leaves the original domain. [request] is the side-effect-free request description. Pure JVM.
 */
class OneClickUnsubscriber(
    private val timeoutMs: Int = 15_000,
    private val maxRedirects: Int = 3,
    private val socketFactory: SSLSocketFactory? = null,
    private val hostnameVerifier: HostnameVerifier? = null,
    private val userAgent: String = "1B Mail",
) {
    /** Terminal outcome of a one-click attempt. */
    sealed interface Result {
        /** A 2xx response — the only success. */
        data class Done(val status: Int) : Result

        /** Everything else fails. [detail] is the network-exception cause or the off-site redirect host. */
        data class Failed(val reason: Reason, val status: Int? = null, val detail: String? = null) : Result
    }

    enum class Reason { NOT_HTTPS, HTTP_ERROR, REDIRECT_ELSEWHERE, TOO_MANY_REDIRECTS, NETWORK }

    /** A fully-described POST. */
    data class Request(
        val url: String,
        val method: String, // "POST"
        val headers: Map<String, String>,
        val body: String,
    )

    /** The one-click POST for [url]. Pure — no I/O. */
    fun request(url: String): Request =
        Request(
            url = url,
            method = "POST",
            headers = linkedMapOf(
                "Content-Type" to "application/x-www-form-urlencoded",
                "User-Agent" to userAgent,
                "Accept" to "*/*",
            ),
            body = BODY,
        )

    /**
     * POST to the entry URL and follow redirects manually, one request per hop. Follows only
     * same-domain (apex-aligned) `https` redirects and fails closed off-site, on a non-2xx status,
     * on a network error or after too many redirects.
     */
    fun unsubscribe(url: String): Result {
        if (!isHttps(url)) return Result.Failed(Reason.NOT_HTTPS)
        /**
         * The origin host is captured once from the entry URL, and every later hop is checked
         * against it rather than against the previous hop. This stops a chain from drifting to
         * another domain one aligned step at a time.
         */
        val origin = runCatching { URI(url).host.lowercase() }.getOrNull() ?: return Result.Failed(Reason.NOT_HTTPS)
        var current = url
        var post = true
        /**
         * The loop allows the entry request plus up to maxRedirects hops. With the default of 3,
         * that is at most four requests.
         */
        repeat(maxRedirects + 1) {
            val step = try {
                once(current, post)
            } catch (e: IOException) {
                // Surface the exception class plus its message, if any.
                val detail = "${e.javaClass.simpleName}" + (e.message?.let { ": $it" } ?: "")
                return Result.Failed(Reason.NETWORK, detail = detail)
            }
            when {
                step.status in 200..299 -> return Result.Done(step.status)
                step.status == 301 || step.status == 302 || step.status == 303 ||
                    step.status == 307 || step.status == 308 -> {
                    // Location is resolved against the current URL so relative targets work. A
                    // missing or unparseable Location counts as HTTP_ERROR, not
                    // REDIRECT_ELSEWHERE.
                    val next = step.location?.let { loc ->
                        runCatching { URI(current).resolve(loc.trim()).toString() }.getOrNull()
                    } ?: return Result.Failed(Reason.HTTP_ERROR, step.status)
                    val host = runCatching { URI(next).host?.lowercase() }.getOrNull()
                    // This check runs before the next request, so no request is ever sent to an
                    // off-site or non-https target. When the target host cannot be parsed, detail
                    // is null.
                    if (!isHttps(next) || host == null || !Domains.aligned(host, origin)) {
                        return Result.Failed(Reason.REDIRECT_ELSEWHERE, status = step.status, detail = host)
                    }
                    // 303 always re-issues GET; 307/308 preserve the method; 301/302 re-issue a POST as GET.
                    post = step.status == 307 || step.status == 308
                    current = next
                }
                else -> return Result.Failed(Reason.HTTP_ERROR, step.status)
            }
        }
        /**
         * This is reached only when every allowed request answered with a redirect.
         */
        return Result.Failed(Reason.TOO_MANY_REDIRECTS)
    }

    private class Outcome(val status: Int, val location: String?)

    /** One POST/GET hop (no auto-follow), reporting the status and any redirect target. */
    private fun once(url: String, post: Boolean): Outcome {
        val c = (URL(url).openConnection() as HttpURLConnection)
        try {
            (c as? HttpsURLConnection)?.let { h ->
                socketFactory?.let { h.sslSocketFactory = it }
                hostnameVerifier?.let { h.hostnameVerifier = it }
            }
            c.instanceFollowRedirects = false // we follow manually so every hop is host-checked
            c.useCaches = false
            c.connectTimeout = timeoutMs
            c.readTimeout = timeoutMs
            c.allowUserInteraction = false
            val req = request(url)
            for ((name, value) in req.headers) c.setRequestProperty(name, value)
            if (post) {
                val bytes = req.body.toByteArray(Charsets.US_ASCII)
                c.requestMethod = "POST"
                c.doOutput = true
                // A fixed length sends Content-Length instead of chunking. For BODY this is 26
                // ASCII bytes.
                c.setFixedLengthStreamingMode(bytes.size)
                c.outputStream.use { it.write(bytes) }
            } else {
                c.requestMethod = "GET"
            }
            // This sends the request and reads the status line. An IOException here becomes
            // NETWORK.
            val status = c.responseCode
            val location = c.getHeaderField("Location")
            // Drain a bounded part of the response body; read errors are ignored.
            runCatching {
                // HttpURLConnection throws on inputStream for 4xx and 5xx, so errorStream is used
                // there. errorStream may be null.
                val stream = if (status >= 400) c.errorStream else c.inputStream
                stream?.use { drain(it) }
            }
            return Outcome(status, location)
        } finally {
            c.disconnect()
        }
    }

    /**
     * Reading stops once at least 64 KiB has arrived. The last read can go past that by up to one
     * 8192-byte buffer.
     */
    private fun drain(input: InputStream) {
        val buf = ByteArray(8192)
        var total = 0
        while (total < 65536) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
        }
    }

    companion object {
        /** The exact one-click POST body. */
        const val BODY = "List-Unsubscribe=One-Click"

        fun isHttps(url: String): Boolean = runCatching {
            val u = URI(url)
            // Scheme matching ignores case. Any URL with user info is rejected, and a parse
            // failure yields false.
            u.scheme.equals("https", true) && !u.host.isNullOrBlank() && u.userInfo == null
        }.getOrDefault(false)
    }
}
