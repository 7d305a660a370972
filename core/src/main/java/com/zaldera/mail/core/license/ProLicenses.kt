package com.zaldera.mail.core.license

import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlin.text.Charsets

/**
 * Verifier for the Pro-license token.
 *
 * Wire format: `1BMAIL-PRO1.<payload-b64url>.<sig-b64url>`. The Ed25519
 * signature covers the ASCII string `"1BMAIL-PRO1." + payload-b64url`
 * EXACTLY (never the JSON payload bytes), so no JSON canonicalisation is
 * needed by this verifier.
 */
object ProLicenses {
    const val PREFIX = "1BMAIL-PRO1"

    /**
     * Default signing key id and its public verification key (base64url,
     * 32 bytes): used for tokens with no `kid` field. Key id `off1`.
     */
    const val PUBLIC_KEY = "kSQmIOcCIvcu5ihpBe-4eBtVckjTG_jFYQxmDfcpmDQ"
    const val DEFAULT_KID = "off1"

    /** Public verification key of the server signing key, key id `srv1`. */
    const val SERVER_KEY = "koiqueHEtTy8n7yUKMe2H0KTXUt5VzG-x71IQPaUpTQ"

    /** Signing key ids mapped to their base64url public verification keys. */
    val KEYS: Map<String, String> = mapOf(
        DEFAULT_KID to PUBLIC_KEY,
        "srv1" to SERVER_KEY,
    )

    /** Locally-embedded revocation list: public license ids that are revoked. */
    val REVOKED = setOf("TEST-0001")

    /**
     * Unknown payload fields are ignored, so tokens carrying extra fields still decode.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    internal val b64 = Base64.getUrlDecoder()

    /** The exact byte string that is signed: `"1BMAIL-PRO1." + payloadB64`. */
    fun signedMessage(payloadB64: String): ByteArray {
        // The payload already passed decode, so it holds only base64url characters and the ASCII
        // encoding loses nothing.
        return "$PREFIX.$payloadB64".toByteArray(Charsets.US_ASCII)
    }

    /** Strip ALL whitespace (spaces AND newlines), so format-mangled tokens are disarmed. */
    fun normalize(text: String): String =
        text.filterNot { it.isWhitespace() }

    /**
     * Expiry turns over at midnight UTC, not at the device's local midnight.
     */
    fun todayUtc(): LocalDate =
        LocalDate.now(ZoneOffset.UTC)

    /**
     * Verify [text] as a Pro-license token. Whitespace is stripped first.
     *
     * - The wire format is `1BMAIL-PRO1.<payload-b64url>.<sig-b64url>`. Split on '.' into exactly
     *   three non-empty parts whose first part == [PREFIX] — else [LicenseCheck.Malformed].
     * - b64url-decode the payload and the signature (the latter MUST be 64 bytes), then JSON-decode
     *   the payload — any failure is [LicenseCheck.Malformed].
     * - The verification key is [publicKey] if given; otherwise it is looked up in [keys] by the
     *   payload's `kid` (defaulting to [DEFAULT_KID]). No usable key is [LicenseCheck.BadSignature].
     * - Ed25519-verify that key over [signedMessage] — false is [LicenseCheck.BadSignature].
     * - `v != 1` or `product != "pro"` is [LicenseCheck.WrongProduct].
     * - [revoked]: a payload `id` present is [LicenseCheck.Revoked].
     * - `exp` (`YYYY-MM-DD`) that does not parse is [LicenseCheck.Malformed]; present and
     *   `today > exp` is [LicenseCheck.Expired]; today == exp is still valid; absent `exp` or a
     *   null [today] never expires.
     * - Otherwise [LicenseCheck.Valid] carrying the decoded payload.
     */
    fun verify(
        text: String,
        publicKey: ByteArray? = null,
        revoked: Set<String> = REVOKED,
        today: LocalDate? = todayUtc(),
        // Test seam: replace the kid→public key map.
        keys: Map<String, String> = KEYS,
    ): LicenseCheck {
        // Base64url never contains '.', so any extra dot yields more than three parts and is
        // Malformed.
        val parts = normalize(text).split('.')
        if (parts.size != 3 || parts[0] != PREFIX || parts[1].isEmpty() || parts[2].isEmpty()) {
            return LicenseCheck.Malformed
        }

        val payloadB64 = parts[1]
        val payloadBytes = decode(payloadB64) ?: return LicenseCheck.Malformed
        // Ed25519 signatures are always 64 bytes; any other length is rejected before
        // verification.
        val sigBytes = decode(parts[2])?.takeIf { it.size == 64 } ?: return LicenseCheck.Malformed
        val payload = runCatching {
            json.decodeFromString(ProLicensePayload.serializer(), payloadBytes.toString(Charsets.UTF_8))
        }.getOrNull() ?: return LicenseCheck.Malformed

        // An explicitly provided key decides; otherwise the payload's own kid selects the key.
        val kid = payload.kid ?: DEFAULT_KID
        // A caller-supplied key overrides the kid lookup; an unknown kid with no such key is
        // BadSignature.
        val key = publicKey
            ?: keys[kid]?.let { decode(it) }
            ?: return LicenseCheck.BadSignature
        // The signature is checked before any payload field other than kid influences the result.
        if (!Ed25519.verify(key, signedMessage(payloadB64), sigBytes)) return LicenseCheck.BadSignature

        // Product and version are only trusted after the signature check.
        if (payload.v != 1 || payload.product != "pro") return LicenseCheck.WrongProduct

        if (payload.id in revoked) return LicenseCheck.Revoked(payload.id)

        payload.exp?.let { exp ->
            val expiry = runCatching { LocalDate.parse(exp) }.getOrNull() ?: return LicenseCheck.Malformed
            // Expiry is inclusive: with exp on the 10th, the 10th is Valid and the 11th is
            // Expired.
            if (today != null && today.isAfter(expiry)) return LicenseCheck.Expired(payload)
        }
        return LicenseCheck.Valid(payload)
    }

    /**
     * Decode a base64url string. Any character other than ASCII letters, digits, '-' and '_'
     * is rejected up front. `null` means "not a real token" (→ Malformed).
     */
    internal fun decode(s: String): ByteArray? {
        // Only unpadded base64url is accepted: '=' fails this check, so padded input yields null.
        if (s.any { !(it.isLetterOrDigit() && it.code < 128 || it == '-' || it == '_') }) return null
        return runCatching { b64.decode(s) }.getOrNull()
    }

}
