package com.zaldera.mail.desktop.pro

import com.zaldera.mail.desktop.update.UpdateFeed
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Cliente HTTP de la API de cuenta, con `HttpURLConnection` de la JDK.
 * La URL base sale de `onebmail.accountApi` / `ONEBMAIL_ACCOUNT_API` o,
 * por defecto, de [DEFAULT].
 */
class AccountApi(
    base: String,
    private val userAgent: String = "1BMail",
) {
    // Solo se admiten URL aceptadas por UpdateFeed.allowedUrl.
    val base: String = base.also {
        // The constructor throws IllegalArgumentException when the URL is rejected.
        require(UpdateFeed.allowedUrl(it)) { "API de la cuenta no segura: $it" }
    }

    private val json = Json { ignoreUnknownKeys = true }

    /** GET con token de dispositivo opcional; devuelve la respuesta como objeto JSON. */
    fun get(path: String, token: String? = null): JsonObject = call("GET", path, null, token)
        .let { json.parseToJsonElement(it).jsonObject }

    fun getText(path: String): String = call("GET", path, null, null)

    fun post(path: String, body: JsonObject, token: String? = null): JsonObject? {
        val text = call("POST", path, body.toString(), token)
        // An empty body, as in a 204 reply, gives null instead of a parse error.
        return if (text.isBlank()) null else json.parseToJsonElement(text).jsonObject
    }

    private fun call(method: String, path: String, body: String?, token: String?): String {
        val conn = URI(base.trimEnd('/') + path).toURL().openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            // Redirects are not followed. A 3xx reply is below 400, so its body is returned as
            // plain text.
            conn.instanceFollowRedirects = false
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
            val code = conn.responseCode
            // errorStream can be null, and then the text is "".
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            // Tope defensivo del tamaño de la respuesta.
            val text = stream?.use { it.readNBytes(MAX) }?.toString(Charsets.UTF_8) ?: ""
            if (code >= 400) {
                val error = runCatching { (json.parseToJsonElement(text).jsonObject["error"] as? JsonPrimitive)?.contentOrNull }
                    .getOrNull()
                // Without a server "error" field, a 5xx reply maps to "offline" and a 4xx reply to
                // "server".
                throw AccountApiException(code, error ?: if (code >= 500) "offline" else "server")
            }
            return text
        } catch (error: AccountApiException) {
            throw error
        } catch (error: IOException) {
            // Fallo de red (sin conexión, DNS, TLS).
            throw AccountApiException(0, "offline", "$method $path: $error")
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        private const val MAX = 512 * 1024
        const val DEFAULT = "https://api.mailvendor.example"

        /** Propiedad `onebmail.accountApi`, luego `ONEBMAIL_ACCOUNT_API`; si faltan o están vacías, [DEFAULT]. */
        fun baseUrl(): String =
            System.getProperty("onebmail.accountApi")?.takeIf { it.isNotBlank() }
                ?: System.getenv("ONEBMAIL_ACCOUNT_API")?.takeIf { it.isNotBlank() }
                ?: DEFAULT

        /** True si el endpoint se fijó por propiedad o variable de entorno. */
        fun explicit(): Boolean =
            System.getProperty("onebmail.accountApi") != null || System.getenv("ONEBMAIL_ACCOUNT_API") != null
    }
}
