package com.zaldera.mail.core.accounts.transfer

import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel
import java.security.GeneralSecurityException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Lado del **teléfono** del traspaso: conecta con el ordenador según el QR y
 * recibe las cuentas, cifradas de extremo a extremo.
 *
 * Handshake:
 * 1. Conecta (probando los hosts del QR en orden) y manda su clave pública.
 * 2. Deriva las claves de sesión con el acuerdo de claves y el token del QR.
 * 3. Espera a que el ordenador acepte; mientras tanto se muestra el código
 *    corto de la sesión.
 * 4. Descifra el paquete y lo decodifica como [AccountBundle].
 *
 * @param approvalTimeoutMs cuánto esperar a que se acepte en el ordenador
 *   (por defecto 5 minutos); la conexión se suelta si no llega antes.
 */
class TransferClient(
    private val deviceName: String,
    private val app: String,
    private val connectTimeoutMs: Long = 3_000,
    private val approvalTimeoutMs: Long = 300_000,
) {
    /** Progreso del traspaso, para que la UI muestre en qué paso va. */
    sealed interface Progress {
        data class Connecting(val host: String) : Progress
        data class WaitingForApproval(val code: String) : Progress
        data object Receiving : Progress
    }

    /**
     * Conecta con el ordenador de [invite] y devuelve las cuentas recibidas.
     * @throws TransferException en cualquier fallo (la excepción clasifica la
     *   causa para que la UI muestre un mensaje útil).
     */
    suspend fun receive(
        invite: TransferInvite,
        onProgress: (Progress) -> Unit = {},
    ): AccountBundle {
        // If connect throws, no channel is returned, so there is nothing for use to close.
        val (channel, host) = connect(invite, onProgress)
        return FrameChannel(channel).use { conn ->
            try {
                val ephemeral = TransferCrypto.newKeyPair()
                val ephemeralPublic = TransferCrypto.publicKeyBytes(ephemeral)
                val keys = try {
                    TransferCrypto.sessionKeys(
                        TransferCrypto.agree(ephemeral, invite.desktopPublicKey),
                        invite.token,
                        invite.desktopPublicKey,
                        ephemeralPublic,
                    )
                } catch (e: GeneralSecurityException) {
                    throw TransferException(TransferException.Kind.PROTOCOL, "llave del QR no válida", e)
                }
                // The phone seals with the phone-to-desktop key and opens with the
                // desktop-to-phone key, so each direction has its own key.
                val tx = TransferCrypto.Direction(keys.phoneToDesktop, 2)
                val rx = TransferCrypto.Direction(keys.desktopToPhone, 1)

                io {
                    // 1) Clave pública efímera en claro.
                    conn.write(encodeJson(buildJsonObject {
                        put("proto", "1bmail-transfer")
                        put("v", 1)
                        put("pk", TransferCrypto.b64(ephemeralPublic))
                    }))
                    // 2) La petición en cifrado autenticado.
                    conn.write(tx.seal(encodeJson(buildJsonObject {
                        put("type", "request")
                        put("device", deviceName)
                        put("app", app)
                    })))
                }

                // The deadline is fixed once, so repeated "pending" messages never extend the
                // approval window; each read gets only the time still left.
                val deadline = System.currentTimeMillis() + approvalTimeoutMs
                var prompted = false
                while (true) {
                    val remaining = deadline - System.currentTimeMillis()
                    if (remaining <= 0) {
                        throw TransferException(TransferException.Kind.TIMEOUT, "el ordenador no respondió")
                    }
                    val frame = try {
                        withTimeout(remaining) { io { conn.read() } }
                    } catch (e: TimeoutCancellationException) {
                        throw TransferException(TransferException.Kind.TIMEOUT, "el ordenador no respondió", e)
                    } catch (e: EOFException) {
                        // EOF after a "pending" counts as a dropped connection (CLOSED); EOF
                        // before any "pending" means the request was never acknowledged
                        // (PROTOCOL).
                        throw TransferException(
                            if (prompted) TransferException.Kind.CLOSED
                            else TransferException.Kind.PROTOCOL,
                            "el ordenador cerró la conexión ($host)", e,
                        )
                    }
                    val msg = try {
                        // A frame that fails authentication aborts the transfer instead of being
                        // skipped.
                        decodeJson(rx.open(frame))
                    } catch (e: GeneralSecurityException) {
                        throw TransferException(TransferException.Kind.PROTOCOL, "mensaje no auténtico", e)
                    }
                    when (msg.str("type")) {
                        "pending" -> {
                            // This flag only changes how a later EOF is classified.
                            prompted = true
                            onProgress(Progress.WaitingForApproval(keys.code))
                        }
                        "bundle" -> {
                            onProgress(Progress.Receiving)
                            // A missing or null "bundle" field is a protocol error.
                            val bundleObj = msg["bundle"]?.jsonObject
                                ?: throw TransferException(TransferException.Kind.PROTOCOL, "paquete vacío")
                            val bundle = try {
                                AccountBundle.decode(bundleObj.toString())
                            } catch (e: InvalidTransferException) {
                                // A null decode message becomes an empty string.
                                throw TransferException(TransferException.Kind.PROTOCOL, e.message.orEmpty(), e)
                            }
                            // 3) Acuse de recibo; si falla, las cuentas ya se han recibido.
                            runCatching {
                                io {
                                    conn.write(tx.seal(encodeJson(buildJsonObject {
                                        put("type", "received")
                                        // Reports how many accounts were actually decoded.
                                        put("accounts", bundle.accounts.size)
                                    })))
                                }
                            }
                            // Returning from inside use still closes the channel.
                            return@use bundle
                        }
                        "declined" ->
                            throw TransferException(TransferException.Kind.DECLINED, "rechazado en el ordenador")
                        else -> throw TransferException(
                            TransferException.Kind.PROTOCOL,
                            "mensaje inesperado: ${msg.str("type")}",
                        )
                    }
                }
                // The loop ends only by return or throw, so this line is never reached.
                @Suppress("UNREACHABLE_CODE")
                throw IllegalStateException()
            } catch (e: IOException) {
                // TransferException también es una IOException: se deja pasar tal cual.
                if (e is TransferException) throw e
                // Any other I/O error becomes CLOSED, using the exception message when there is
                // one.
                throw TransferException(TransferException.Kind.CLOSED, e.message ?: "conexión cortada", e)
            }
        }
    }

    /** Prueba los hosts del QR en orden (cada uno con su presupuesto de tiempo). */
    private suspend fun connect(invite: TransferInvite, onProgress: (Progress) -> Unit): Pair<SocketChannel, String> {
        // Holds the most recent failure as the cause; it stays null when the host list is empty.
        var last: Exception? = null
        for (host in invite.hosts) {
            onProgress(Progress.Connecting(host))
            // Each host gets its own channel, and every failure path closes it, so no socket
            // outlives its attempt.
            val channel = SocketChannel.open()
            try {
                withTimeout(connectTimeoutMs) {
                    // The DNS lookup counts against the per-host timeout as well.
                    io { channel.connect(InetSocketAddress(InetAddress.getByName(host), invite.port)) }
                }
                return channel to host
            } catch (e: CancellationException) {
                // Cancelación real: cerrar el canal y propagarla sin probar el siguiente host.
                // El timeout por host sí se captura y se prueba el siguiente.
                runCatching { channel.close() }
                if (e is TimeoutCancellationException) {
                    last = e
                    continue
                }
                throw e
            } catch (e: Exception) {
                runCatching { channel.close() }
                last = e
            }
        }
        // This is reached after every host fails, or right away when the QR lists no hosts.
        throw TransferException(
            TransferException.Kind.UNREACHABLE,
            "no se pudo conectar con ${invite.hosts.joinToString()}:${invite.port}",
            last,
        )
    }
}
