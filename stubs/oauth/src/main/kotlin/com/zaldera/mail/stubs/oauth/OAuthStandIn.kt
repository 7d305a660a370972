/*
 * Stand-in for the OAuth 2.0 sign-in services of the mail providers (Google, Microsoft), which
 * can't be reached from here. A small local HTTP server (JDK com.sun.net.httpserver):
 *   GET  /authorize  signs the user in at once (no consent page) and redirects back to the app's
 *                    loopback redirect_uri with a one-time code and the app's state;
 *   POST /token      authorization_code (checks client_id, redirect_uri and the PKCE S256 verifier)
 *                    and refresh_token (rotates the refresh token); anything wrong: invalid_grant;
 *   POST /revoke     forgets a refresh or access token.
 * The id_token is an unsigned JWT carrying the email (login_hint, else --email) and the nonce.
 * Run: mvn -q -f stubs/oauth/pom.xml compile exec:java [-Dexec.args="--port 9400 --expires-in 3600 --email user@localhost"]
 */
package com.zaldera.mail.stubs.oauth

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class OAuthStandIn(
    private val port: Int = 0,
    /** Lifetime of the access tokens it issues. */
    private val expiresInSeconds: Long = 3600,
    /** The signed-in user when the app sends no login_hint. */
    private val email: String = "user@localhost",
) : AutoCloseable {

    private class Session(
        val clientId: String,
        val redirectUri: String,
        val challenge: String,
        val scope: String,
        val nonce: String?,
        val email: String,
    )

    private val codes = ConcurrentHashMap<String, Session>()
    private val refreshTokens = ConcurrentHashMap<String, Session>()
    private val accessTokens = ConcurrentHashMap<String, Session>()
    private val rng = SecureRandom()
    private lateinit var server: HttpServer

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val authorizationEndpoint: String get() = "$baseUrl/authorize"
    val tokenEndpoint: String get() = "$baseUrl/token"
    val revocationEndpoint: String get() = "$baseUrl/revoke"

    /** The -Donebmail.oauth.* settings that point the app's providers at this server. */
    fun settings(): Map<String, String> = buildMap {
        for (p in listOf("microsoft", "google")) {
            put("onebmail.oauth.$p.clientId", "onebmail-local-$p")
            put("onebmail.oauth.$p.authorizationEndpoint", authorizationEndpoint)
            put("onebmail.oauth.$p.tokenEndpoint", tokenEndpoint)
        }
        put("onebmail.oauth.google.revocationEndpoint", revocationEndpoint)
        put("onebmail.oauth.google.clientSecret", "onebmail-local-secret")
        put("onebmail.oauth.google.enabled", "true")
    }

    fun start(): OAuthStandIn {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/authorize") { ex -> handle(ex) { authorize(ex) } }
        server.createContext("/token") { ex -> handle(ex) { token(ex) } }
        server.createContext("/revoke") { ex -> handle(ex) { revoke(ex) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }

    private fun handle(ex: HttpExchange, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            System.err.println("oauth stand-in: ${ex.requestURI.path}: $e")
            runCatching { send(ex, 500, "text/plain", "server error") }
        } finally {
            ex.close()
        }
    }

    private fun authorize(ex: HttpExchange) {
        val q = parse(ex.requestURI.rawQuery)
        val clientId = q["client_id"]
        val redirectUri = q["redirect_uri"]
        // Without a usable redirect there is nobody to answer: the user sees the error here.
        if (clientId.isNullOrBlank() || redirectUri == null || !isLoopback(redirectUri)) {
            return send(ex, 400, "text/plain", "invalid_request: client_id and a loopback redirect_uri are required")
        }
        val challenge = q["code_challenge"]
        val answer = linkedMapOf<String, String>()
        when {
            q["response_type"] != "code" -> answer["error"] = "unsupported_response_type"
            challenge.isNullOrBlank() || q["code_challenge_method"] != "S256" ->
                answer["error"] = "invalid_request"
            else -> {
                val code = newToken("code")
                codes[code] = Session(
                    clientId, redirectUri, challenge, q["scope"].orEmpty(), q["nonce"],
                    q["login_hint"]?.takeIf { it.isNotBlank() } ?: email,
                )
                answer["code"] = code
            }
        }
        q["state"]?.let { answer["state"] = it }
        val location = redirectUri + (if ('?' in redirectUri) "&" else "?") + form(answer)
        ex.responseHeaders.add("Location", location)
        ex.sendResponseHeaders(302, -1)
    }

    private fun token(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return send(ex, 405, "text/plain", "POST only")
        val f = parse(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val clientId = f["client_id"]
        when (f["grant_type"]) {
            "authorization_code" -> {
                // A code is good for one exchange, right or wrong.
                val s = f["code"]?.let { codes.remove(it) }
                if (s == null || s.clientId != clientId || s.redirectUri != f["redirect_uri"] ||
                    challengeOf(f["code_verifier"]) != s.challenge
                ) {
                    return error(ex, "invalid_grant", "unknown code, or client_id, redirect_uri or code_verifier don't match")
                }
                issue(ex, s, withIdToken = true)
            }
            "refresh_token" -> {
                // Rotation: the old refresh token stops working once it is used.
                val s = f["refresh_token"]?.let { refreshTokens.remove(it) }
                if (s == null || s.clientId != clientId) return error(ex, "invalid_grant", "unknown refresh token")
                issue(ex, s, withIdToken = false)
            }
            else -> error(ex, "unsupported_grant_type", null)
        }
    }

    private fun revoke(ex: HttpExchange) {
        val token = parse(ex.requestBody.readBytes().toString(Charsets.UTF_8))["token"]
        if (token != null) {
            val known = (refreshTokens.remove(token) != null) or (accessTokens.remove(token) != null)
            println("oauth stand-in: revoke ${if (known) "forgot" else "unknown"} token ${token.take(6)}…")
        }
        send(ex, 200, "text/plain", "")
    }

    private fun issue(ex: HttpExchange, s: Session, withIdToken: Boolean) {
        val access = newToken("at")
        val refresh = newToken("rt")
        accessTokens[access] = s
        refreshTokens[refresh] = s
        val json = buildJsonObject {
            put("access_token", access)
            put("token_type", "Bearer")
            put("expires_in", expiresInSeconds)
            put("refresh_token", refresh)
            put("scope", s.scope)
            if (withIdToken) put("id_token", idToken(s))
        }
        send(ex, 200, "application/json", json.toString())
    }

    private fun idToken(s: Session): String {
        val now = System.currentTimeMillis() / 1000
        val claims: JsonObject = buildJsonObject {
            put("iss", baseUrl)
            put("aud", s.clientId)
            put("sub", s.email)
            put("email", s.email)
            s.nonce?.let { put("nonce", it) }
            put("iat", now)
            put("exp", now + expiresInSeconds)
        }
        return b64("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray()) + "."
    }

    private fun error(ex: HttpExchange, code: String, description: String?) {
        val json = buildJsonObject {
            put("error", code)
            description?.let { put("error_description", it) }
        }
        send(ex, 400, "application/json", json.toString())
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun isLoopback(uri: String): Boolean = runCatching {
        val u = URI(uri)
        u.scheme == "http" && (u.host == "127.0.0.1" || u.host == "localhost" || u.host == "[::1]")
    }.getOrDefault(false)

    private fun newToken(prefix: String) = "$prefix-" + b64(ByteArray(24).also(rng::nextBytes))

    private fun challengeOf(verifier: String?): String? =
        verifier?.let { b64(MessageDigest.getInstance("SHA-256").digest(it.toByteArray(Charsets.US_ASCII))) }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun form(params: Map<String, String>) =
        params.entries.joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }

    private fun parse(raw: String?): Map<String, String> =
        (raw ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
}

fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val server = OAuthStandIn(
        port = arg("--port")?.toInt() ?: 9400,
        expiresInSeconds = arg("--expires-in")?.toLong() ?: 3600,
        email = arg("--email") ?: "user@localhost",
    ).start()
    println("OAuth stand-in on ${server.baseUrl} (authorize, token, revoke). Start 1B Mail with:")
    println(server.settings().entries.joinToString(" ") { "-D${it.key}=${it.value}" })
}
