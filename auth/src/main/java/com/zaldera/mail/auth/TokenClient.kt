package com.zaldera.mail.auth

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Clock
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Cliente de tokens OAuth 2.0 sobre `HttpURLConnection`. Implementa:
 * - intercambio `authorization_code` + PKCE,
 * - `refresh_token` (con **rotación**: conserva el anterior si no viene uno nuevo),
 * - revocación.
 *
 * Los errores de `invalid_grant` (y similares interactivos) se mapean a [OAuthException.ReauthRequired]:
 * esa es la señal de “hay que pedir consentimiento otra vez”.
 */
class TokenClient(
    private val clock: Clock = Clock.systemUTC(),
    private val connectTimeout: Duration = Duration.ofSeconds(15),
    private val readTimeout: Duration = Duration.ofSeconds(30),
) {

    /** Intercambia un código de autorización (tras el redirect) por tokens. */
    fun exchangeCode(p: OAuthProvider, code: String, redirectUri: String, verifier: String): TokenSet =
        post(
            p,
            mutableMapOf(
                "grant_type" to "authorization_code",
                "code" to code,
                "redirect_uri" to redirectUri,
                "code_verifier" to verifier,
            ),
            previousRefresh = null,
        )

    /** Renueva el access token. Si la respuesta no trae `refresh_token`, se conserva el vigente. */
    fun refresh(p: OAuthProvider, refreshToken: String, scopes: List<String>? = null): TokenSet {
        val form = mutableMapOf(
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken,
        )
        // Scopes are joined with single spaces, so ["a", "b"] becomes "a b".
        scopes?.let { form["scope"] = it.joinToString(" ") }
        return post(p, form, previousRefresh = refreshToken)
    }

    /** Revoca el token. No hace nada si el proveedor no tiene endpoint; lanza si el endpoint lo rechaza. */
    fun revoke(p: OAuthProvider, refreshToken: String) {
        val endpoint = p.revocationEndpoint ?: return
        val body = OAuthUrls.form(mapOf("token" to refreshToken))
        // Only the status matters here; the response body is discarded.
        val (status, _) = send(endpoint, body, Duration.ofSeconds(10))
        if (status !in 200..299) throw IOException("revocación rechazada (HTTP $status)")
    }

    // — implementación —

    private fun post(provider: OAuthProvider, form: MutableMap<String, String>, previousRefresh: String?): TokenSet {
        form["client_id"] = provider.clientId
        provider.clientSecret?.let { form["client_secret"] = it }
        // Para proveedores Microsoft se envía también `scope` en el intercambio del código.
        if (form["grant_type"] == "authorization_code" && provider.id.startsWith("microsoft")) {
            form["scope"] = provider.scopes.joinToString(" ")
        }

        val (status, body) = send(provider.tokenEndpoint, OAuthUrls.form(form))
        val json = try {
            // An empty or non-object body, including one from a missing error stream, fails here.
            // It then surfaces as Protocol with the HTTP status, never as ReauthRequired.
            Json.parseToJsonElement(body).jsonObject
        } catch (e: Throwable) {
            throw OAuthException.Protocol("respuesta no JSON del endpoint de tokens (HTTP $status)", e)
        }

        // A 2xx response that still contains an "error" field is treated as a failure.
        if (status !in 200..299 || json.containsKey("error")) {
            val error = json.str("error") ?: "http_$status"
            val desc = json.str("error_description")
            if (error in REAUTH_ERRORS) throw OAuthException.ReauthRequired(error, desc)
            throw OAuthException.Protocol("error del endpoint de tokens: $error ${desc ?: ""}")
        }

        val access = json.str("access_token") ?: throw OAuthException.Protocol("falta access_token")
        // expires_in is accepted as a JSON number or a numeric string. If it is absent or
        // unparseable it defaults to 3600. For example, "3599" gives expiresAt = now + 3599 s.
        val expiresIn = json["expires_in"]?.jsonPrimitive?.let { it.longOrNull ?: it.content.toLongOrNull() } ?: 3600L
        // The previous refresh token is kept only when the response omits one. On code exchange
        // previousRefresh is null, so refreshToken stays null.
        val refresh = json.str("refresh_token") ?: previousRefresh // rotación
        return TokenSet(
            accessToken = access,
            refreshToken = refresh,
            expiresAt = clock.instant().plusSeconds(expiresIn),
            scope = json.str("scope"),
            idToken = json.str("id_token"),
        )
    }

    private fun send(endpoint: String, form: String, timeout: Duration = readTimeout): Pair<Int, String> {
        val conn = URL(endpoint).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = connectTimeout.toMillis().toInt()
            conn.readTimeout = timeout.toMillis().toInt()
            // A 3xx is returned as is and fails the 2xx check, so the form is never re-posted to
            // another host.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.setRequestProperty("Accept", "application/json")

            val payload = form.toByteArray(Charsets.UTF_8)
            // The payload length is fixed, so the request carries Content-Length instead of
            // chunked encoding.
            conn.setFixedLengthStreamingMode(payload.size)
            conn.outputStream.use { it.write(payload) }

            val status = conn.responseCode
            // Statuses of 400 and above carry their body on errorStream, because inputStream
            // throws for them. errorStream may be null, which gives an empty body.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            return status to text
        } finally {
            conn.disconnect()
        }
    }

    private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.content

    private companion object {
        val REAUTH_ERRORS = setOf("invalid_grant", "interaction_required", "consent_required", "login_required")
    }
}
