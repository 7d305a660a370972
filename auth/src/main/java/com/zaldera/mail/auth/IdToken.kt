package com.zaldera.mail.auth

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Lee los claims del `id_token` SIN verificar la firma: solo decodifica el payload para obtener la
 * identidad (OIDC `email` / `preferred_username`).
 */
public object IdToken {

    /** Decodifica el payload (parte del medio) de un JWT como JSON, sin verificar la firma. */
    public fun claims(jwt: String): JsonObject {
        val parts = jwt.split(".")
        require(parts.size >= 2) { "JWT mal formado" }
        // The URL decoder accepts unpadded base64url. Bad characters throw
        // IllegalArgumentException, which callers absorb through runCatching.
        val payload = Base64.getUrlDecoder().decode(parts[1])
        return Json.parseToJsonElement(String(payload, Charsets.UTF_8)).jsonObject
    }

    /** El email del id_token (`email` o, en su defecto, `preferred_username`), o null. */
    public fun emailOf(jwt: String): String? {
        val c = claims(jwt)
        // email wins over preferred_username; an object or array value makes jsonPrimitive throw.
        return (c["email"] ?: c["preferred_username"])?.jsonPrimitive?.content
    }
}
