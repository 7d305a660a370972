package com.zaldera.mail.core.accounts.transfer

import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Criptografía del traspaso y del fichero de exportación: X25519 para el acuerdo de claves,
 * HKDF-SHA256 para las claves de sesión y el código corto, AES-256-GCM para los mensajes y
 * PBKDF2-SHA256 para la frase de paso.
 */
object TransferCrypto {
    private val random = SecureRandom()

    /** Cabecera DER (SubjectPublicKeyInfo) de una clave pública X25519 de 32 bytes. */
    private val X25519_SPKI = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00)

    fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair()

    /** La clave pública en bruto (32 bytes). */
    fun publicKeyBytes(kp: KeyPair): ByteArray = kp.public.encoded.copyOfRange(X25519_SPKI.size, X25519_SPKI.size + 32)

    /** Secreto compartido con la clave pública en bruto del otro lado. */
    fun agree(kp: KeyPair, peerPk: ByteArray): ByteArray {
        if (peerPk.size != 32) throw GeneralSecurityException("clave pública de ${peerPk.size} bytes")
        val peer = KeyFactory.getInstance("X25519").generatePublic(X509EncodedKeySpec(X25519_SPKI + peerPk))
        return KeyAgreement.getInstance("X25519").run {
            init(kp.private)
            doPhase(peer, true)
            generateSecret()
        }
    }

    /** Una clave por sentido y el código corto que ambos lados muestran. */
    class SessionKeys(val phoneToDesktop: ByteArray, val desktopToPhone: ByteArray, val code: String)

    /** Deriva las claves de sesión del secreto compartido, el token del QR y las dos claves públicas. */
    fun sessionKeys(shared: ByteArray, token: ByteArray, desktopPk: ByteArray, phonePk: ByteArray): SessionKeys {
        val prk = hmac(token, shared)
        val okm = expand(prk, "1bmail-transfer v1".toByteArray() + desktopPk + phonePk, 68)
        val n = ByteBuffer.wrap(okm, 64, 4).int.toLong() and 0xFFFFFFFFL
        return SessionKeys(
            phoneToDesktop = okm.copyOfRange(0, 32),
            desktopToPhone = okm.copyOfRange(32, 64),
            code = "%06d".format(n % 1_000_000),
        )
    }

    /**
     * Un sentido de la sesión: cada mensaje usa el nonce [n] (4 bytes) + contador (8 bytes), así
     * que un mensaje repetido, reordenado o del otro sentido no abre.
     */
    class Direction(private val key: ByteArray, private val n: Int) {
        private var sealed = 0L
        private var opened = 0L

        fun seal(plain: ByteArray): ByteArray = gcmSeal(key, nonce(sealed++), ByteArray(0), plain)

        /** @throws GeneralSecurityException si el mensaje no es auténtico. */
        fun open(frame: ByteArray): ByteArray = gcmOpen(key, nonce(opened), ByteArray(0), frame).also { opened++ }

        private fun nonce(counter: Long): ByteArray = ByteBuffer.allocate(12).putInt(n).putLong(counter).array()
    }

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /** Base64 URL sin relleno, apto para el QR sin más codificación. */
    fun b64(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /** Acepta Base64 URL o estándar, con o sin relleno. */
    fun unb64(s: String): ByteArray = Base64.getUrlDecoder().decode(s.trim().replace('+', '-').replace('/', '_').trimEnd('='))

    /** Clave AES-256 de una frase de paso (PBKDF2-HMAC-SHA256). */
    fun passphraseKey(passphrase: CharArray, salt: ByteArray, iter: Int): ByteArray {
        val spec = PBEKeySpec(passphrase, salt, iter, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    fun gcmSeal(key: ByteArray, nonce: ByteArray, aad: ByteArray, plain: ByteArray): ByteArray =
        gcm(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(plain)

    /** @throws AEADBadTagException si la clave no es la buena o los datos se han tocado. */
    fun gcmOpen(key: ByteArray, nonce: ByteArray, aad: ByteArray, sealed: ByteArray): ByteArray =
        gcm(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(sealed)

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
        }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    /** HKDF-Expand (RFC 5869). */
    private fun expand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
        val out = ByteArray(length)
        var t = ByteArray(0)
        var pos = 0
        var i = 1
        while (pos < length) {
            t = hmac(prk, t + info + byteArrayOf(i++.toByte()))
            val k = minOf(t.size, length - pos)
            System.arraycopy(t, 0, out, pos, k)
            pos += k
        }
        return out
    }
}
