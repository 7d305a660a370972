package com.zaldera.mail.core.license

import kotlin.text.Charsets

/**
 * Verifier for the signed revocation list token:
 * `1BMAIL-REV1.<payload-b64url>.<sig-b64url>`, signed over `"1BMAIL-REV1." + payload-b64url`.
 */
object ProRevocations {

    const val PREFIX = "1BMAIL-REV1"

    /**
     * Verify a revocation token, resolving the signing key by `kid` through [keys]. Returns null
     * on ANY failure (unknown kid, malformation, bad signature, wrong product, oversized list).
     */
    fun verify(text: String, keys: Map<String, String> = ProLicenses.KEYS): RevocationList? {
        val parts = ProLicenses.normalize(text).split('.')
        if (parts.size != 3 || parts[0] != PREFIX) return null
        val payloadBytes = ProLicenses.decode(parts[1]) ?: return null
        val sigBytes = ProLicenses.decode(parts[2])?.takeIf { it.size == 64 } ?: return null
        val payload = runCatching {
            ProLicenses.json.decodeFromString(
                RevocationPayload.serializer(), payloadBytes.toString(Charsets.UTF_8),
            )
        }.getOrNull() ?: return null

        // There is no default kid here; the payload's kid must be present in keys.
        val pub = keys[payload.kid]?.let { ProLicenses.decode(it) } ?: return null
        // The REV1 prefix differs from PRO1, so a license signature never verifies as a revocation
        // list.
        val signedMessage = "$PREFIX.${parts[1]}".toByteArray(Charsets.US_ASCII)
        if (!Ed25519.verify(pub, signedMessage, sigBytes)) return null
        if (payload.v != 1 || payload.product != "pro") return null
        if (payload.ids.size > 100_000) return null

        // Duplicate ids collapse into one entry in the set.
        return RevocationList(issued = payload.issued, ids = payload.ids.toSet(), kid = payload.kid)
    }
}
