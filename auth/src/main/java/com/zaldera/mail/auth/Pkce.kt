package com.zaldera.mail.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * PKCE (RFC 7636). Sempre S256. Verificador via [SecureRandom];
 * challenge = BASE64URL-sem-padding(SHA256(verifier)).
 */
class Pkce private constructor(val verifier: String) {
    val challenge: String = challengeFor(verifier)
    val method: String = "S256"

    companion object {
        private val rng = SecureRandom()
        /**
         * URL-safe alphabet without padding. Both the 32 random bytes and the 32-byte SHA-256
         * digest encode to 43 characters.
         */
        private val b64 = Base64.getUrlEncoder().withoutPadding()

        /** Gera um par novo (verificador de 32 bytes → 43 chars, dentro dos 43–128). */
        fun generate(): Pkce = Pkce(randomToken(32))

        /** Constrói a partir de um verificador já existente. */
        fun fromVerifier(v: String): Pkce {
            // Throws IllegalArgumentException outside 43–128 characters or for any character other
            // than letters, digits and -._~.
            require(v.length in 43..128 && v.all { it.isLetterOrDigit() || it in "-._~" }) {
                "verificador PKCE inválido"
            }
            return Pkce(v)
        }

        fun challengeFor(verifier: String): String {
            // A new digest instance on each call, so nothing is shared between concurrent callers.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.US_ASCII))
            return b64.encodeToString(digest)
        }

        /** Token aleatório URL-safe sem padding. */
        fun randomToken(bytes: Int): String {
            // The one shared SecureRandom serves every generated token.
            val buf = ByteArray(bytes).also(rng::nextBytes)
            return b64.encodeToString(buf)
        }
    }
}
