package com.zaldera.mail.core.accounts.transfer

import java.security.GeneralSecurityException
import kotlinx.serialization.Serializable

/** Lectura y escritura del fichero de exportación de cuentas. */
object ExportFile {

    /**
     * FORMAT is also part of the GCM associated data, so changing it makes existing encrypted
     * files fail to open and envelope() reject them.
     */
    const val FORMAT = "1bmail-export"
    const val EXTENSION = "1bmail"

    /** Tipo MIME propio del fichero. */
    const val MIME = "application/x-1bmail"

    const val ENC_NONE = "none"
    const val ENC_PASSPHRASE = "pbkdf2-sha256/aes-256-gcm"

    /** Datos asociados fijos del GCM: el formato y la versión del fichero. */
    private val AAD = "$FORMAT v1".toByteArray()

    private const val MIN_ITERATIONS = 100_000
    private const val MAX_ITERATIONS = 5_000_000

    /**
     * El envoltorio en disco. Dos modos, un solo fichero, un solo conjunto de campos:
     *
     *  - `enc: "none"`: va el [bundle] en claro. Solo se da cuando no hay ni una contraseña.
     *  - `enc: "pbkdf2-sha256/aes-256-gcm"`: va [iter], [salt], [nonce] y [data]. `data` es el bundle
     *    cifrado con GCM, y la clave sale de la frase por PBKDF2 con [iter] vueltas.
     *
     * El [bundle] lleva `format` = `1bmail-accounts`.
     */
    @Serializable
    private data class Envelope(
        val format: String,
        val v: Int = 1,
        val enc: String,
        val bundle: AccountBundle? = null,
        val iter: Int? = null,
        val salt: String? = null,
        val nonce: String? = null,
        val data: String? = null,
    )

    class WrongPassphraseException : InvalidTransferException("frase de paso incorrecta o fichero modificado")

    class PassphraseRequiredException : InvalidTransferException("el fichero va protegido con una frase de paso")

    /**
     * Escribe el fichero.
     *
     * Sin [passphrase] no cifra nada, y se niega a sacar en claro un bundle con contraseñas:
     * si tiene secretos, sin frase no hay fichero.
     */
    fun write(
        bundle: AccountBundle,
        passphrase: CharArray?,
        iterations: Int = 600_000,
    ): ByteArray {
        /**
         * An empty passphrase counts as none, as in read(), so it writes a plain file.
         */
        val wrapped = if (passphrase == null || passphrase.isEmpty()) {
            require(!bundle.hasPasswords) {
                // Se comprueba aquí mismo para que no pueda darse un fichero con secretos y sin frase.
                "un fichero con contraseñas tiene que ir con frase de paso"
            }
            Envelope(format = FORMAT, enc = ENC_NONE, bundle = bundle)
        } else {
            // Each write draws a fresh salt and nonce; read() accepts only a 12-byte nonce.
            val salt = TransferCrypto.randomBytes(16)
            val nonce = TransferCrypto.randomBytes(12)
            val key = TransferCrypto.passphraseKey(passphrase, salt, iterations)
            val ct = TransferCrypto.gcmSeal(key, nonce, AAD, bundle.encode().toByteArray())
            Envelope(
                format = FORMAT,
                enc = ENC_PASSPHRASE,
                iter = iterations,
                salt = TransferCrypto.b64(salt),
                nonce = TransferCrypto.b64(nonce),
                data = TransferCrypto.b64(ct),
            )
        }
        return AccountBundle.json.encodeToString(Envelope.serializer(), wrapped).toByteArray()
    }

    /** ¿Abrir [bytes] pide frase? */
    fun needsPassphrase(bytes: ByteArray): Boolean =
        envelope(bytes).enc != ENC_NONE

    /**
     * Abre un fichero. Los cifrados, sin [passphrase], lanzan [PassphraseRequiredException].
     */
    fun read(bytes: ByteArray, passphrase: CharArray?): AccountBundle {
        val env = envelope(bytes)
        return when (env.enc) {
            // A plain file must carry a bundle, and its format must be "1bmail-accounts".
            ENC_NONE -> (env.bundle ?: throw InvalidTransferException("fichero sin cuentas"))
                .also { if (it.format != AccountBundle.FORMAT) throw InvalidTransferException("formato desconocido") }
            ENC_PASSPHRASE -> {
                if (passphrase == null || passphrase.isEmpty()) throw PassphraseRequiredException()
                // The iteration count comes from the file, so it is bounded before deriving a key:
                // a file outside 100,000..5,000,000 is rejected rather than setting the work.
                val iter = env.iter?.takeIf { it in MIN_ITERATIONS..MAX_ITERATIONS }
                    ?: throw InvalidTransferException("iteraciones no válidas")
                val salt = env.salt?.let { TransferCrypto.unb64(it) } ?: throw InvalidTransferException("falta salt")
                val nonce = env.nonce?.let { TransferCrypto.unb64(it) }?.takeIf { it.size == 12 }
                    ?: throw InvalidTransferException("falta nonce")
                val data = env.data?.let { TransferCrypto.unb64(it) } ?: throw InvalidTransferException("faltan datos")
                val key = TransferCrypto.passphraseKey(passphrase, salt, iter)
                // A wrong passphrase and an altered salt, nonce, iteration count or ciphertext all
                // fail here the same way.
                val clear = try {
                    TransferCrypto.gcmOpen(key, nonce, AAD, data)
                } catch (_: GeneralSecurityException) {
                    // No se distingue frase mala de fichero manipulado.
                    throw WrongPassphraseException()
                }
                AccountBundle.decode(clear.decodeToString())
            }
            else -> throw InvalidTransferException("cifrado desconocido: ${env.enc}")
        }
    }

    private fun envelope(bytes: ByteArray): Envelope {
        // Tope al tamaño de entrada.
        if (bytes.size > 8 * 1024 * 1024) throw InvalidTransferException("fichero demasiado grande")
        val parsed = try {
            // A leading UTF-8 byte order mark is dropped so files saved with one still parse.
            AccountBundle.json.decodeFromString(Envelope.serializer(), bytes.decodeToString().trimStart('\uFEFF'))
        } catch (e: Exception) {
            throw InvalidTransferException("no es un fichero de 1B Mail", e)
        }
        if (parsed.format != FORMAT) throw InvalidTransferException("no es un fichero de 1B Mail")
        // A missing v defaults to 1; only newer versions are refused, so zero or negative values
        // pass.
        if (parsed.v > 1) throw UnsupportedVersionException(parsed.v)
        return parsed
    }
}
