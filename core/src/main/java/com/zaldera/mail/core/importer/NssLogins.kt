package com.zaldera.mail.core.importer

import com.zaldera.mail.core.api.PasswordProblem
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.sql.DriverManager
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Contraseñas guardadas de un perfil de Thunderbird: la clave de `key4.db` (NSS, sin contraseña
 * maestra) descifra los `encryptedUsername`/`encryptedPassword` de `logins.json`.
 */
internal object NssLogins {

    class Login(val hostname: String, val username: String, val password: String) {
        override fun toString(): String = "Login($hostname, $username, ***)"
    }

    sealed interface Result {
        /** [found] logins en `logins.json`; [logins] los que se pudieron descifrar. */
        class Ok(val logins: List<Login>, val found: Int) : Result
        class Failed(val problem: PasswordProblem, val detail: String? = null) : Result
    }

    private const val OID_PBE_SHA1_3DES = "1.2.840.113549.1.12.5.1.3"
    private const val OID_PBES2 = "1.2.840.113549.1.5.13"
    private const val OID_3DES_CBC = "1.2.840.113549.3.7"
    private const val OID_AES256_CBC = "2.16.840.1.101.3.4.1.42"

    fun read(profile: Path): Result {
        val loginsFile = profile.resolve("logins.json")
        if (!Files.isRegularFile(loginsFile)) return Result.Failed(PasswordProblem.NO_SAVED_PASSWORDS)
        val entries = runCatching {
            Json.parseToJsonElement(Files.readString(loginsFile)).jsonObject["logins"]?.jsonArray.orEmpty()
        }.getOrElse { return Result.Failed(PasswordProblem.UNREADABLE, "logins.json") }
        if (entries.isEmpty()) return Result.Ok(emptyList(), 0)
        val key = when (val k = masterKey(profile, ByteArray(0))) {
            null -> return Result.Failed(PasswordProblem.UNREADABLE, "key4.db")
            KeyState.WrongPassword -> return Result.Failed(PasswordProblem.MASTER_PASSWORD)
            is KeyState.Key -> k.bytes
        }
        val logins = entries.mapNotNull { e ->
            runCatching {
                val o = e.jsonObject
                Login(
                    hostname = o["hostname"]!!.jsonPrimitive.content,
                    username = decryptField(key, o["encryptedUsername"]!!.jsonPrimitive.content),
                    password = decryptField(key, o["encryptedPassword"]!!.jsonPrimitive.content),
                )
            }.getOrNull()
        }
        return Result.Ok(logins, entries.size)
    }

    /** True when `key4.db` does not open with an empty password. */
    fun hasMasterPassword(profile: Path): Boolean = masterKey(profile, ByteArray(0)) == KeyState.WrongPassword

    private sealed interface KeyState {
        data object WrongPassword : KeyState
        class Key(val bytes: ByteArray) : KeyState
    }

    /** The logins key from `key4.db`, or null when the database can't be read. */
    private fun masterKey(profile: Path, password: ByteArray): KeyState? {
        val db = profile.resolve("key4.db")
        if (!Files.isRegularFile(db)) return null
        // Thunderbird keeps the database open; a copy reads without touching its lock.
        val copy = Files.createTempFile("key4", ".db")
        return try {
            Files.copy(db, copy, StandardCopyOption.REPLACE_EXISTING)
            DriverManager.getConnection("jdbc:sqlite:$copy").use { c ->
                val (salt, check) = c.prepareStatement("SELECT item1, item2 FROM metaData WHERE id = ?").use { st ->
                    st.setString(1, "password")
                    st.executeQuery().use { rs -> if (rs.next()) rs.getBytes(1) to rs.getBytes(2) else return null }
                }
                val clear = runCatching { pbeDecrypt(Der.parse(check), salt, password) }.getOrNull()
                if (clear == null || !String(clear, Charsets.ISO_8859_1).startsWith("password-check")) return KeyState.WrongPassword
                val a11 = c.prepareStatement("SELECT a11 FROM nssPrivate").use { st ->
                    st.executeQuery().use { rs -> if (rs.next()) rs.getBytes(1) else return null }
                }
                KeyState.Key(pbeDecrypt(Der.parse(a11), salt, password))
            }
        } catch (e: Exception) {
            null
        } finally {
            runCatching { Files.deleteIfExists(copy) }
        }
    }

    /** `SEQUENCE { SEQUENCE { algorithm, params }, OCTET STRING ciphertext }`, keyed by the password. */
    private fun pbeDecrypt(entry: Der, globalSalt: ByteArray, password: ByteArray): ByteArray {
        val alg = entry.children[0]
        val ct = entry.children[1].bytes
        return when (alg.children[0].oid()) {
            OID_PBE_SHA1_3DES -> {
                val entrySalt = alg.children[1].children[0].bytes
                val hp = sha1(globalSalt + password)
                val pes = entrySalt.copyOf(20)
                val chp = sha1(hp + entrySalt)
                val k1 = hmacSha1(chp, pes + entrySalt)
                val tk = hmacSha1(chp, pes)
                val k2 = hmacSha1(chp, tk + entrySalt)
                val k = k1 + k2
                cbc("DESede", k.copyOfRange(0, 24), k.copyOfRange(k.size - 8, k.size), ct)
            }
            OID_PBES2 -> {
                val kdf = alg.children[1].children[0].children[1]
                val salt = kdf.children[0].bytes
                val iter = kdf.children[1].int()
                val keyLen = kdf.children[2].int()
                val iv = byteArrayOf(0x04, 0x0e) + alg.children[1].children[1].children[1].bytes
                // PBKDF2 over the raw SHA-1 bytes (the JDK's PBEKeySpec would take chars).
                val key = pbkdf2Bytes(sha1(globalSalt + password), salt, iter, keyLen)
                cbc("AES", key, iv, ct)
            }
            else -> error("algoritmo desconocido")
        }.let(::unpad)
    }

    /** One field of `logins.json`: `SEQUENCE { OCTET STRING keyId, SEQUENCE { OID, OCTET STRING iv }, OCTET STRING ct }`. */
    private fun decryptField(key: ByteArray, b64: String): String {
        val d = Der.parse(Base64.getDecoder().decode(b64))
        val alg = d.children[1]
        val iv = alg.children[1].bytes
        val ct = d.children[2].bytes
        val clear = when (alg.children[0].oid()) {
            OID_3DES_CBC -> cbc("DESede", key.copyOf(24), iv, ct)
            OID_AES256_CBC -> cbc("AES", key.copyOf(32), iv, ct)
            else -> error("algoritmo desconocido")
        }
        return String(unpad(clear), Charsets.UTF_8)
    }

    private fun cbc(alg: String, key: ByteArray, iv: ByteArray, ct: ByteArray): ByteArray =
        Cipher.getInstance("$alg/CBC/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, alg), IvParameterSpec(iv))
            doFinal(ct)
        }

    private fun unpad(b: ByteArray): ByteArray {
        val n = b.lastOrNull()?.toInt()?.and(0xFF) ?: return b
        return if (n in 1..16 && n <= b.size) b.copyOf(b.size - n) else b
    }

    private fun sha1(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(b)

    private fun hmacSha1(key: ByteArray, data: ByteArray): ByteArray = hmac("HmacSHA1", key, data)

    private fun hmac(alg: String, key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance(alg).run { init(SecretKeySpec(key, alg)); doFinal(data) }

    /** PBKDF2-HMAC-SHA256 over a byte password (RFC 8018). */
    private fun pbkdf2Bytes(password: ByteArray, salt: ByteArray, iter: Int, len: Int): ByteArray {
        val out = ByteArrayOutputStream()
        var block = 1
        while (out.size() < len) {
            var u = hmac("HmacSHA256", password, salt + byteArrayOf((block ushr 24).toByte(), (block ushr 16).toByte(), (block ushr 8).toByte(), block.toByte()))
            val t = u.copyOf()
            repeat(iter - 1) {
                u = hmac("HmacSHA256", password, u)
                for (i in t.indices) t[i] = (t[i].toInt() xor u[i].toInt()).toByte()
            }
            out.write(t)
            block++
        }
        return out.toByteArray().copyOf(len)
    }

    /** Minimal DER reader: constructed values have [children], primitive ones [bytes]. */
    private class Der(val tag: Int, val bytes: ByteArray, val children: List<Der>) {
        fun oid(): String {
            val parts = ArrayList<Long>()
            var v = 0L
            for (b in bytes) {
                v = (v shl 7) or (b.toLong() and 0x7F)
                if (b.toInt() and 0x80 == 0) { parts += v; v = 0 }
            }
            val first = parts.removeAt(0)
            return (listOf(minOf(first / 40, 2), first - 40 * minOf(first / 40, 2)) + parts).joinToString(".")
        }

        fun int(): Int = bytes.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }

        companion object {
            fun parse(b: ByteArray): Der = read(b, 0).first

            private fun read(b: ByteArray, start: Int): Pair<Der, Int> {
                var i = start
                val tag = b[i++].toInt() and 0xFF
                var len = b[i++].toInt() and 0xFF
                if (len and 0x80 != 0) {
                    val n = len and 0x7F
                    len = 0
                    repeat(n) { len = (len shl 8) or (b[i++].toInt() and 0xFF) }
                }
                val body = b.copyOfRange(i, i + len)
                val children = if (tag and 0x20 != 0) {
                    val list = ArrayList<Der>()
                    var j = 0
                    while (j < body.size) {
                        val (child, next) = read(body, j)
                        list += child
                        j = next
                    }
                    list
                } else emptyList()
                return Der(tag, body, children) to i + len
            }
        }
    }
}
