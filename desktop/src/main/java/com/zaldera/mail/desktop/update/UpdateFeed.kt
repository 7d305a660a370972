package com.zaldera.mail.desktop.update

import java.net.URI
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The signed update feed.
 *
 * ```
 * { "format": "1", "key": "u1",
 *   "urls": { "deb": "<abs>", ... },
 *   "signature": "<base64 Ed25519 over SIGN_PREFIX + payload bytes>",
 *   "payload": "<base64 of the Release JSON>" }
 * ```
 *
 * [parseAndVerify] is the whole trust decision: Ed25519 over the exact payload
 * bytes, keyed by `key`, against a bundled allowlist — ONLY THEN is the now
 * trustworthy payload parsed. URL handling is pinned: artifact URLs may be HTTPS
 * on any host, but plain HTTP is accepted ONLY for a localhost host — never for
 * any other host.
 */
data class UpdateFeed(
    val version: String,
    val channel: String,
    val released: String?,
    val page: String?,
    /** Release notes per locale tag. */
    val notes: Map<String, String>,
    /** Platform kind → download. */
    val downloads: Map<String, Download>,
) {
    /**
     * url is null when the payload gives none; an envelope hint for the same kind can still supply
     * it.
     */
    data class Download(val url: String?, val sha256: String, val size: Long)

    /** Best release notes for [tag]: exact, then language, then English, then any. */
    fun notesFor(tag: String): String? {
        notes[tag]?.let { return it }
        /**
         * For "pt-BR", this checks "pt-BR" first, then the first key whose language is "pt" in
         * feed order, then "en", then any entry. The result is null only when there are no notes.
         */
        val lang = tag.substringBefore('-')
        notes.entries.firstOrNull { it.key.substringBefore('-') == lang }?.let { return it.value }
        notes["en"]?.let { return it }
        return notes.values.firstOrNull()
    }

    companion object {
        const val APP_ID = "com.zaldera.mail"

        /** Domain-separation prefix prepended to the payload before signing. */
        const val SIGN_PREFIX = "1BMAIL-UPDATE1\n"

        /** Refuse a feed JSON above this… */
        const val MAX_FEED_BYTES = 256 * 1024

        /** …and an artifact above this. */
        const val MAX_DOWNLOAD_BYTES = 1L shl 30

        /**
         * The baked public-key allowlist, by key id (base64 raw 32-byte Ed25519).
         * A feed naming any other id fails verification.
         */
        val TRUSTED_KEYS: Map<String, String> = mapOf(
            "u1" to "vKdENVK1wPoBrPet81xUOxUD2etYANEkzob7uDn4hz0=",
        )

        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Verify and parse. Returns the trusted [UpdateFeed]; every failure is a
         * trust decision and fails closed.
         */
        fun parseAndVerify(
            bytes: ByteArray,
            feedUrl: String,
            keys: Map<String, String> = TRUSTED_KEYS,
        ): UpdateFeed {
            // The size cap comes before any decoding, so an oversized feed is never parsed at all.
            if (bytes.size > MAX_FEED_BYTES) {
                throw UpdateException(UpdateError.BAD_FEED, "feed too large")
            }
            // decodeToString replaces malformed UTF-8 instead of throwing, so only a JSON parse
            // failure or a non-object top level reaches this error.
            val env = runCatching { json.parseToJsonElement(bytes.decodeToString()).jsonObject }
                .getOrElse { throw UpdateException(UpdateError.BAD_FEED, "not JSON") }
            if (str(env, "format") != "1") {
                throw UpdateException(UpdateError.BAD_FEED, "unknown envelope format")
            }
            val keyId = str(env, "key")
                ?: throw UpdateException(UpdateError.BAD_SIGNATURE, "no key id")
            // Only an id present in the allowlist yields a key; an unknown id is reported as a
            // signature failure, not as a bad feed.
            val pub = keys[keyId]
                ?: throw UpdateException(UpdateError.BAD_SIGNATURE, "unknown key $keyId")
            val payloadB64 = str(env, "payload")
                ?: throw UpdateException(UpdateError.BAD_FEED, "no payload")
            val payload = runCatching { Base64.getDecoder().decode(payloadB64) }.getOrNull()
                ?: throw UpdateException(UpdateError.BAD_FEED, "no payload")
            val sigB64 = str(env, "signature")
                ?: throw UpdateException(UpdateError.BAD_SIGNATURE, "no signature")
            val sig = runCatching { Base64.getDecoder().decode(sigB64) }.getOrNull()
                ?: throw UpdateException(UpdateError.BAD_SIGNATURE, "no signature")
            // Only key, payload and signature have been read from the envelope so far, and the
            // payload is used only after this check passes.
            if (!verify(pub, SIGN_PREFIX.toByteArray() + payload, sig)) {
                throw UpdateException(UpdateError.BAD_SIGNATURE, "signature mismatch")
            }
            // Trusted from here on: parse the SIGNED payload, not the envelope.
            val feed = parsePayload(payload, feedUrl)

            // Envelope-level delivery hints: same pinned URL policy, no integrity
            // role — the hashes come from the signed payload only. Malformed hints
            // are dropped silently (the payload URLs remain).
            val urls = (env["urls"] as? JsonObject)?.entries
                .orEmpty()
                .mapNotNull { (k, v) ->
                    val u = (v as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                    // An insecure or unresolvable hint makes resolve throw, and that is caught
                    // here, so the hint is dropped rather than failing the feed.
                    runCatching { k to resolve(feedUrl, u) }.getOrNull()
                }.toMap()
            // Hints are applied only to kinds already in the signed payload, so a hint can never
            // add a download and never changes sha256 or size.
            return if (urls.isEmpty()) feed else feed.copy(
                downloads = feed.downloads.mapValues { (k, d) ->
                    urls[k]?.let { d.copy(url = it) } ?: d
                },
            )
        }

        /**
         * Download the feed at [url] through [http] (at most [MAX_FEED_BYTES]) and [parseAndVerify] it.
         */
        fun fetch(
            url: String,
            http: UpdateHttp,
            keys: Map<String, String> = TRUSTED_KEYS,
        ): UpdateFeed =
            parseAndVerify(http.get(url) { input, _ -> Updater.readLimited(input, MAX_FEED_BYTES) }, url, keys)

        /** Ed25519 check of [signature] over [message] with a raw base64 public key; any failure is `false`. */
        internal fun verify(publicKeyB64: String, message: ByteArray, signature: ByteArray): Boolean =
            runCatching {
                val raw = Base64.getDecoder().decode(publicKeyB64)
                require(raw.size == 32)
                // X.509 SubjectPublicKeyInfo wrapping for the raw 32-byte key.
                val spki = byteArrayOf(0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00) + raw
                val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki))
                Signature.getInstance("Ed25519").apply {
                    initVerify(key)
                    update(message)
                }.verify(signature)
            }.getOrDefault(false)

        internal fun parsePayload(payload: ByteArray, feedUrl: String): UpdateFeed {
            val o = runCatching { json.parseToJsonElement(payload.decodeToString()).jsonObject }
                .getOrElse { throw UpdateException(UpdateError.BAD_FEED, "payload not JSON") }
            if (str(o, "format") != "1") badPayload("unknown payload format")
            if (str(o, "app") != APP_ID) badPayload("feed for another app")
            val version = str(o, "version")?.takeIf { Versions.isValid(it) }
                ?: badPayload("bad version")
            // Non-string note values are dropped, and each note is cut to 4000 characters.
            val notes = (o["notes"] as? JsonObject)?.entries.orEmpty().mapNotNull { (k, v) ->
                (v as? JsonPrimitive)?.contentOrNull?.let { k to it.take(4000) }
            }.toMap()
            // A non-object entry is skipped, but an object entry with a bad sha256, a bad size or
            // an insecure url fails the whole feed.
            val downloads = (o["downloads"] as? JsonObject)?.entries.orEmpty().mapNotNull { (kind, v) ->
                val d = v as? JsonObject ?: return@mapNotNull null
                val url = str(d, "url")?.let { resolve(feedUrl, it) }
                // Uppercase hex is accepted and stored lowercased.
                val sha = str(d, "sha256")?.lowercase()
                    ?.takeIf { s -> s.matches(Regex("[0-9a-f]{64}")) }
                    ?: badPayload("bad sha256 for $kind")
                // Sizes must be from 1 through 1 GiB (1073741824 bytes); zero, negative and larger
                // values are rejected.
                val size = d["size"]?.jsonPrimitive?.longOrNull
                    ?.takeIf { s -> s in 1..MAX_DOWNLOAD_BYTES }
                    ?: badPayload("bad size for $kind")
                kind to Download(url, sha, size)
            }.toMap()
            return UpdateFeed(
                version = version,
                channel = str(o, "channel") ?: "stable",
                released = str(o, "released"),
                page = str(o, "page")?.let { runCatching { resolve(feedUrl, it) }.getOrNull() },
                notes = notes,
                downloads = downloads,
            )
        }

        @Throws(UpdateException::class)
        private fun badPayload(why: String): Nothing =
            throw UpdateException(UpdateError.BAD_FEED, why)

        /** Relative-resolve against the feed URL, then apply the security floor. */
        fun resolve(base: String, ref: String): String {
            val uri = runCatching { URI(base).resolve(ref.trim()) }
                .getOrElse { throw UpdateException(UpdateError.BAD_FEED, "bad url") }
            val s = uri.toString()
            if (!allowedUrl(s)) throw UpdateException(UpdateError.BAD_FEED, "insecure url")
            return uri.toString()
        }

        /**
         * The URL security floor: HTTPS on anything, plain HTTP only for a
         * localhost host — never a LAN host or the public internet in the clear.
         */
        fun allowedUrl(url: String): Boolean = runCatching {
            val u = URI(url)
            // A URI with no host, such as a file: URI, is rejected.
            val host = (u.host ?: return false).lowercase()
            val scheme = u.scheme?.lowercase()
            scheme == "https" ||
                (scheme == "http" && (host == "127.0.0.1" || host == "localhost" || host == "[::1]" || host == "::1"))
        }.getOrDefault(false)

        private fun str(obj: JsonObject, k: String): String? =
            (obj[k] as? JsonPrimitive)?.contentOrNull
    }
}
