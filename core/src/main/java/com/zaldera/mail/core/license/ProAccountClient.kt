/*
 * Talks to the account API over HttpURLConnection, building JSON request bodies and mapping the
 * JSON replies into ProDeviceLink or ProAppStatus. Every public operation goes through get or post
 * into call, which sets headers and timeouts, reads at most 512 KB and turns HTTP errors into
 * ProAccountException carrying only the server's error field. Transport failures become status 0
 * with code "offline". The base URL is checked once in init, so an instance only talks https, or
 * http to loopback.
 */
package com.zaldera.mail.core.license

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Cliente HTTP de la cuenta: ops de dispositivo (device-flow, licencia, canje,
 * baja) y revocación. JSON propio, TLS por defecto, versionado (?v=), cuerpo
 * acotado 512 KB y timeout 15/30 s. De los errores solo se toma el campo `error`.
 * Bloqueante: hay que llamarlo fuera del hilo principal.
 */
class ProAccountClient(val base: String, private val userAgent: String = "1BMail") {

    private val json = Json { ignoreUnknownKeys = true }

    init {
        require(allowedBase(this.base)) { "API de la cuenta no segura: ${this.base}" }
    }

    /** Arranca el emparejamiento de ESTE dispositivo (mode=device): códigos del flujo. */
    fun startDeviceLink(device: ProDevice): ProDeviceLink {
        val body = buildJsonObject {
            put("product", PRODUCT)
            put("mode", "device")
            put("device", buildJsonObject {
                put("name", device.name)
                put("platform", device.platform)
                put("appVersion", device.appVersion)
            })
        }
        // An empty reply body makes post return null, which is reported like a malformed reply, as
        // a server error with status 500.
        val o = post("/v1/app/link/start", body) ?: throw ProAccountException(500, "server")
        // userCode, deviceCode and verificationUri are mandatory. urlComplete falls back to the
        // plain verificationUri, and a missing or non-integer interval or expiresIn defaults to 5
        // or 600 seconds.
        return ProDeviceLink(
            userCode = str(o, "userCode") ?: throw ProAccountException(500, "server"),
            deviceCode = str(o, "deviceCode") ?: throw ProAccountException(500, "server"),
            url = str(o, "verificationUri") ?: throw ProAccountException(500, "server"),
            urlComplete = str(o, "verificationUriComplete")
                ?: str(o, "verificationUri").orEmpty(),
            intervalSec = (o["interval"] as? JsonPrimitive)?.intOrNull ?: 5,
            expiresInSec = (o["expiresIn"] as? JsonPrimitive)?.intOrNull ?: 600,
        )
    }

    /** Sondeo del canje deviceCode → token (estado enlazado). */
    fun pollDeviceToken(deviceCode: String): ProAppStatus {
        val body = buildJsonObject {
            put("grantType", "device_code")
            put("deviceCode", deviceCode)
        }
        // A reply with status 400 or higher surfaces as ProAccountException, whose code can be
        // passed to kindOf.
        return status(post("/v1/app/token", body))
    }

    /** Refresca la licencia firmada (bearer `1B-Device`), con la versión en ?v=. */
    fun licence(token: String, appVersion: String): ProAppStatus =
        status(get("/v1/app/licence?v=$appVersion", token))

    /** Canjea un código de licencia → alta + licencia inmediata. */
    fun redeem(token: String, code: String): ProAppStatus {
        // The code is trimmed so surrounding whitespace is not sent.
        val body = buildJsonObject { put("code", code.trim()) }
        return status(post("/v1/app/redeem", body, token))
    }

    /** Baja del dispositivo en el servidor: libera la plaza. */
    fun deactivate(token: String) { post("/v1/app/deactivate", JsonObject(emptyMap()), token) }

    /** Revocación de Mail (sin ?v=), como texto JSON crudo. */
    fun revoked(): String = call("GET", "/v1/app/mail/revoked", null, null)

    /**
     * Only the body itself is required. Each field becomes null when absent or of another JSON
     * shape, and entitled is true only when its primitive content is exactly "true".
     */
    private fun status(o: JsonObject?): ProAppStatus {
        o ?: throw ProAccountException(500, "server")
        val dv = o["devices"] as? JsonObject
        return ProAppStatus(
            deviceToken = str(o, "deviceToken"),
            deviceId = (o["device"] as? JsonObject)?.let { str(it, "id") },
            accountEmail = (o["account"] as? JsonObject)?.let { str(it, "email") },
            entitled = (o["entitled"] as? JsonPrimitive)?.contentOrNull == "true",
            licence = (o["licence"] as? JsonObject)?.let { str(it, "token") },
            devicesUsed = ((dv?.get("used") as? JsonPrimitive)?.intOrNull),
            devicesMax = ((dv?.get("max") as? JsonPrimitive)?.intOrNull),
        )
    }

    /**
     * Unlike post, a blank or non-object body is not turned into null. The parse exception
     * propagates unchanged.
     */
    private fun get(path: String, token: String?): JsonObject =
        json.parseToJsonElement(call("GET", path, null, token)).jsonObject

    private fun post(path: String, body: JsonObject, token: String? = null): JsonObject? {
        val s = call("POST", path, body.toString(), token)
        // A blank reply yields null; deactivate ignores the result either way.
        return if (s.isNotBlank()) json.parseToJsonElement(s).jsonObject else null
    }

    private fun call(method: String, path: String, body: String?, token: String?): String {
        val conn = (URI(base.trimEnd('/') + path).toURL().openConnection() as HttpURLConnection)
        // IOExceptions from connecting, writing or reading become status 0 "offline" with method
        // and path in the message, and disconnect runs in every case.
        try {
            conn.requestMethod = method
            conn.instanceFollowRedirects = false        // el token bearer NO sigue saltos
            conn.useCaches = false
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("User-Agent", userAgent)
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) conn.setRequestProperty("Authorization", "1B-Device $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode completes the request after the body has been written.
            val code = conn.responseCode
            // Errores: solo el campo `error` llega a la excepción, no el cuerpo.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            // errorStream may be null when there is no body, leaving text empty.
            val text = stream?.use { readLimited(it) } ?: ""
            if (code >= 400) {
                val err = runCatching {
                    (json.parseToJsonElement(text).jsonObject["error"] as? JsonPrimitive)?.contentOrNull
                }.getOrNull()
                // If there is no usable error field, a 503 gives "offline" and a 404 gives
                // "server".
                throw ProAccountException(code, err ?: if (code >= 500) "offline" else "server")
            }
            return text
        } catch (e: ProAccountException) { throw e }
        catch (e: IOException) { throw ProAccountException(0, "offline", "$method $path: $e") }
        finally { conn.disconnect() }
    }

    /**
     * Stops at end of stream or at MAX bytes, leaving the rest unread. Each read is capped so the
     * total never overshoots: at 520000 bytes the next read asks for at most 4288.
     */
    private fun readLimited(s: InputStream): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (out.size() < MAX) {
            val n = s.read(buf, 0, minOf(buf.size, MAX - out.size()))
            if (n < 0) break
            out.write(buf, 0, n)
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    /**
     * Yields a primitive's text, such as "5" for a number. JSON null, objects and arrays give
     * null.
     */
    private fun str(obj: JsonObject, k: String) = (obj[k] as? JsonPrimitive)?.contentOrNull

    companion object {
        const val DEFAULT = "https://api.vendor.example"
        const val PRODUCT = "mail"
        /**
         * 524288 bytes.
         */
        private const val MAX = 512 * 1024

        /** Base: https siempre; http solo a loopback. */
        fun allowedBase(url: String): Boolean = runCatching {
            val u = URI(url)
            // A URI with no host, such as "mailto:x", is rejected here.
            val host = u.host?.lowercase() ?: return false
            // java.net.URI keeps the brackets on an IPv6 host, hence "[::1]". runCatching turns a
            // URISyntaxException into false.
            when (u.scheme?.lowercase()) {
                "https" -> true
                "http" -> host == "127.0.0.1" || host == "localhost" || host == "[::1]" || host == "::1"
                else -> false
            }
        }.getOrDefault(false)

        /** `error` crudo → tipo accionable. */
        fun kindOf(code: String): String = when (code) {
            "not_entitled" -> "NOT_ENTITLED"
            "device_limit" -> "DEVICE_LIMIT"
            "invalid_code" -> "INVALID_CODE"
            "code_used_up" -> "CODE_USED_UP"
            "already_redeemed" -> "ALREADY_REDEEMED"
            "rate_limited" -> "RATE_LIMITED"
            "expired_token", "link_expired", "code_expired", "invalid_grant" -> "EXPIRED"
            "access_denied" -> "DENIED"
            "offline" -> "OFFLINE"
            else -> "SERVER"
        }
    }
}
