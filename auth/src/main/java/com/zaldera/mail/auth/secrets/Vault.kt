/*
 * Keeps named string secrets in one JSON file, each value sealed separately with AES-GCM under a
 * 256-bit key, with the entry name bound in as associated data. The companion's two openers fetch
 * or derive that key and build a header, and the constructor then loads existing entries and tests
 * the key against a stored check blob. Entries hold only ciphertext, and get decrypts on demand.
 * Each put, and each delete that removes something, rewrites the whole file through a temporary
 * sibling file and a move.
 */
package com.zaldera.mail.auth.secrets

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Bóveda cifrada en un único fichero JSON, con cada valor cifrado
 * *individualmente* (AES-256-GCM, nonce aleatorio, `name` como AAD). La
 * clave maestra la da una de dos fuentes:
 *  - [openWithKeychain] — clave aleatoria guardada en un [SecretStore];
 *  - [openWithPassphrase] — PBKDF2-SHA256 (600k iter) sobre contraseña
 *    maestra.
 */
class Vault private constructor(
    private val file: Path,
    private val key: ByteArray,
    private val header: JsonObject,
) {

    /**
     * Maps each name to its Base64 blob in insertion order, so save writes entries in a stable
     * order.
     */
    private val entries: LinkedHashMap<String, String> = linkedMapOf()

    init {
        if (Files.exists(file)) {
            val root = Json.parseToJsonElement(Files.readString(file)).jsonObject
            root["entries"]?.jsonObject?.forEach { (k, v) -> entries[k] = v.jsonPrimitive.content }
            // A wrong key fails GCM tag verification here, so opening fails at once rather than at
            // the first get; a file without a check field skips this test.
            root["check"]?.jsonPrimitive?.content?.let { check ->
                runCatching { decrypt("__check__", check) }.onFailure {
                    throw IllegalArgumentException("clave de la bóveda incorrecta")
                }
            }
        }
    }

    fun put(name: String, value: String) {
        // A fresh nonce on every put changes the stored blob even when the value is unchanged.
        entries[name] = encrypt(name, value)
        save()
    }

    /**
     * Unknown names give null. A blob moved under another name fails authentication because the
     * name is the AAD, and doFinal throws.
     */
    fun get(name: String): String? = entries[name]?.let { decrypt(name, it) }

    fun delete(name: String) {
        // The file is rewritten only when an entry was actually removed.
        if (entries.remove(name) != null) save()
    }

    fun names(): Set<String> = entries.keys.toSet()

    private fun save() {
        val json = buildJsonObject {
            for ((k, v) in header) put(k, v)
            // The check blob is re-encrypted with a new nonce on every save.
            put("check", encrypt("__check__", "1bmail"))
            put("entries", buildJsonObject { for ((k, v) in entries) put(k, v) })
        }
        Files.createDirectories(file.parent)
        // The old file stays intact if writing fails, because only the finished temporary file
        // replaces it; setting permissions is wrapped in runCatching because non-POSIX file
        // systems throw there.
        val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(tmp, json.toString())
        runCatching {
            Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"))
        }
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            // Falls back to a plain replacing move when the file system cannot move atomically.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun encrypt(name: String, value: String): String {
        // The output is the nonce followed by the ciphertext and 16-byte tag: a 5-byte value gives
        // 12+5+16 = 33 bytes, which is 44 Base64 characters.
        val nonce = ByteArray(12).also { rng.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
        return b64e.encodeToString(nonce + cipher.doFinal(value.toByteArray(Charsets.UTF_8)))
    }

    private fun decrypt(name: String, blob: String): String {
        val raw = b64d.decode(blob)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, raw, 0, 12),
        )
        cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
        // Bytes after the first 12 hold the ciphertext and tag, matching the layout that encrypt
        // writes.
        return String(cipher.doFinal(raw, 12, raw.size - 12), Charsets.UTF_8)
    }

    companion object {
        const val PBKDF2_ITERATIONS = 600_000

        /**
         * Entrada del llavero bajo la que se guarda la clave de la bóveda.
         * Si el llavero no la da y la bóveda no existe, se crea una clave
         * aleatoria y se guarda ahí.
         */
        const val MASTER_KEY_NAME = "vault-master-key"

        private val rng = SecureRandom()
        private val b64e = Base64.getEncoder()
        private val b64d = Base64.getDecoder()

        fun openWithKeychain(file: Path, store: SecretStore, keyName: String = MASTER_KEY_NAME): Vault {
            val keyB64 = store.get(keyName)
            val key = if (keyB64 != null) {
                b64d.decode(keyB64)
            } else {
                // A new key is made only when no vault file exists, because a key lost from the
                // store cannot be rebuilt for an existing file.
                require(!Files.exists(file)) {
                    "hay bóveda pero falta su clave en el llavero: pedir contraseña de recuperación"
                }
                ByteArray(32).also { rng.nextBytes(it) }.also {
                    // The key is saved to the store before any vault file is written, so the next
                    // open finds it.
                    store.put(keyName, b64e.encodeToString(it))
                }
            }
            // The kdf value "keychain" makes openWithPassphrase reject this file.
            val header = buildJsonObject { put("v", 1); put("kdf", "keychain"); put("backend", store.backendName) }
            return Vault(file, key, header)
        }

        fun openWithPassphrase(file: Path, passphrase: CharArray): Vault {
            val salt: ByteArray
            val iterations: Int
            if (Files.exists(file)) {
                val root = Json.parseToJsonElement(Files.readString(file)).jsonObject
                // Reusing the stored salt and iteration count makes the same passphrase derive the
                // same key; a new file gets a random 16-byte salt and 600000 iterations.
                require(root["kdf"]?.jsonPrimitive?.content == "pbkdf2-sha256") {
                    "la bóveda no usa contraseña maestra"
                }
                salt = b64d.decode(root["salt"]!!.jsonPrimitive.content)
                iterations = root["iter"]!!.jsonPrimitive.int
            } else {
                salt = ByteArray(16).also { rng.nextBytes(it) }
                iterations = PBKDF2_ITERATIONS
            }
            val spec = PBEKeySpec(passphrase, salt, iterations, 256)
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            // This clears the spec's own copy of the password, while the caller's passphrase array
            // is left as it is.
            spec.clearPassword()
            val header = buildJsonObject {
                put("v", 1)
                put("kdf", "pbkdf2-sha256")
                put("salt", b64e.encodeToString(salt))
                put("iter", iterations)
            }
            return Vault(file, key, header)
        }
    }
}
