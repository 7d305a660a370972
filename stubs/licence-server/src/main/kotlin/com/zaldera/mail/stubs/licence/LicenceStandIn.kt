/*
 * Stand-in for the licence/account server behind 1B Mail Pro (the maker's account service), which
 * can't be reached from here. A small local HTTP server (JDK com.sun.net.httpserver) that speaks the
 * app's account API and ALWAYS REFUSES: it knows no account with Pro and issues no licence.
 *   POST /v1/app/link/start   checks the request (product "mail", mode "loopback" with a loopback
 *                             redirectUri, S256 challenge and state, or mode "code") and opens a link;
 *   GET  /link?id=...         the account page: the link is refused (loopback: back to the app's
 *                             redirectUri with error=access_denied and its state);
 *   POST /v1/app/token        access_denied for a device code it handed out, invalid_grant otherwise;
 *   POST /v1/app/redeem       invalid_code;
 *   GET  /v1/app/licence, POST /v1/app/deactivate, GET /v1/app/mail/updates/...   device_revoked
 *                             (it has linked no device);
 *   GET  /v1/app/mail/revoked not_found (a revocation list must carry the maker's signature).
 * Run: mvn -q -f stubs/licence-server/pom.xml compile exec:java [-Dexec.args="--port 9410"]
 * and start the app with -Donebmail.accountApi=http://127.0.0.1:9410
 */
package com.zaldera.mail.stubs.licence

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class LicenceStandIn(private val port: Int = 0) : AutoCloseable {

    /** A link the app opened with /link/start: where to send the browser back, for loopback links. */
    private class Link(val redirectUri: String?, val state: String?)

    private val links = ConcurrentHashMap<String, Link>()
    private val rng = SecureRandom()
    private lateinit var server: HttpServer

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): LicenceStandIn {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { ex -> handle(ex) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            System.err.println("licence stand-in: ${ex.requestMethod} $path")
            when {
                path == "/v1/app/link/start" && ex.requestMethod == "POST" -> linkStart(ex)
                path == "/link" -> linkPage(ex)
                path == "/v1/app/token" && ex.requestMethod == "POST" -> {
                    val body = body(ex)
                    val known = body?.str("deviceCode")?.let { links.containsKey(it) } == true
                    error(ex, if (known) 403 else 400, if (known) "access_denied" else "invalid_grant")
                }
                path == "/v1/app/redeem" -> error(ex, 403, "invalid_code")
                path == "/v1/app/licence" || path == "/v1/app/deactivate" ||
                    path.startsWith("/v1/app/mail/updates/") -> error(ex, 401, "device_revoked")
                else -> error(ex, 404, "not_found")
            }
        } catch (e: Exception) {
            System.err.println("licence stand-in: ${ex.requestURI.path}: $e")
            runCatching { error(ex, 500, "server") }
        } finally {
            ex.close()
        }
    }

    private fun linkStart(ex: HttpExchange) {
        val body = body(ex) ?: return error(ex, 400, "invalid_request")
        if (body.str("product") != "mail") return error(ex, 400, "invalid_request")
        val id = newToken()
        val page = "$baseUrl/link?id=$id"
        when (body.str("mode")) {
            "loopback" -> {
                val redirect = body.str("redirectUri")
                if (redirect == null || !isLoopback(redirect) || body.str("codeChallengeMethod") != "S256" ||
                    body.str("codeChallenge").isNullOrBlank() || body.str("state").isNullOrBlank()
                ) return error(ex, 400, "invalid_request")
                links[id] = Link(redirect, body.str("state"))
                send(ex, 200, "application/json", buildJsonObject { put("verificationUriComplete", page) }.toString())
            }
            "code" -> {
                links[id] = Link(null, null)
                send(ex, 200, "application/json", buildJsonObject {
                    put("deviceCode", id)
                    put("userCode", id.take(8).uppercase())
                    put("verificationUriComplete", page)
                    put("interval", 1)
                }.toString())
            }
            else -> error(ex, 400, "invalid_request")
        }
    }

    /** The account page the browser opens: the link is refused. */
    private fun linkPage(ex: HttpExchange) {
        val id = parse(ex.requestURI.rawQuery)["id"]
        val link = id?.let { links[it] }
        val redirect = link?.redirectUri
        if (redirect != null) {
            val answer = linkedMapOf("error" to "access_denied")
            link.state?.let { answer["state"] = it }
            ex.responseHeaders.add("Location", redirect + (if ('?' in redirect) "&" else "?") + form(answer))
            ex.sendResponseHeaders(302, -1)
            return
        }
        send(ex, 403, "text/html", "<!doctype html><title>Account</title><p>This account has no 1B Mail Pro: the link is refused.</p>")
    }

    private fun error(ex: HttpExchange, status: Int, code: String) =
        send(ex, status, "application/json", buildJsonObject { put("error", code) }.toString())

    private fun send(ex: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun body(ex: HttpExchange): JsonObject? =
        runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject }.getOrNull()

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

    private fun isLoopback(uri: String): Boolean = runCatching {
        val u = URI(uri)
        u.scheme == "http" && (u.host == "127.0.0.1" || u.host == "localhost" || u.host == "[::1]")
    }.getOrDefault(false)

    private fun newToken() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(18).also(rng::nextBytes))

    private fun form(params: Map<String, String>) =
        params.entries.joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }

    private fun parse(raw: String?): Map<String, String> =
        (raw ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
}

fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val server = LicenceStandIn(port = arg("--port")?.toInt() ?: 9410).start()
    println("Licence server stand-in on ${server.baseUrl} (always refuses). Start 1B Mail with:")
    println("-Donebmail.accountApi=${server.baseUrl}")
}
