package com.zaldera.mail.auth

import java.time.Instant

/**
 * Tokens OAuth 2.0 de una cuenta. `refreshToken` puede ser **null** si el proveedor no devolvió ninguno.
 */
data class TokenSet(
    val accessToken: String,
    val refreshToken: String?,
    val expiresAt: Instant,
    val scope: String?,
    val idToken: String?,
) {
    /** True si el access token ya caducó (con un margen de [skewSeconds] para no llegar al filo). */
    fun isExpired(now: Instant = Instant.now(), skewSeconds: Long = 60): Boolean =
        !now.plusSeconds(skewSeconds).isBefore(expiresAt)

    // Nunca imprime el access/refresh token.
    override fun toString(): String =
        "TokenSet(access=***, refresh=${if (refreshToken != null) "***" else "null"}, expiresAt=$expiresAt, scope=$scope)"
}
