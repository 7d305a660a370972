package com.zaldera.mail.core.accounts.transfer

import java.io.Closeable
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.nio.channels.ServerSocketChannel
import java.security.GeneralSecurityException
import java.util.Collections
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Exporta cuentas a un teléfono por la red local.
 *
 * Flujo:
 *  1. Escucha en TCP; la invitación lleva las direcciones, el puerto, la
 *     clave pública propia y un token aleatorio.
 *  2. El teléfono envía "hello" con su clave pública; de ahí se derivan
 *     las claves de sesión y el código de verificación.
 *  3. El teléfono envía "request" cifrado; se responde "pending" y el
 *     callback de [serve] decide si entregar el bundle o declinar.
 *  4. Tras el bundle se espera un "received" opcional.
 */
class TransferServer(
    computerName: String,
    accountCount: Int,
    hosts: List<String> = localAddresses(),
    port: Int = 0,
    /** Conexiones fallidas antes de abortar el export. */
    private val maxBadAttempts: Int = 20,
) : Closeable {
    private val keyPair = TransferCrypto.newKeyPair()
    private val token = TransferCrypto.randomBytes(16)
    private val server = ServerSocketChannel.open().apply {
        // Port 0 binds an ephemeral port; the invite reads the real one from localAddress.
        bind(InetSocketAddress(port))
    }

    val invite = TransferInvite(
        hosts = hosts,
        port = (server.localAddress as InetSocketAddress).port,
        desktopPublicKey = TransferCrypto.publicKeyBytes(keyPair),
        token = token,
        computerName = computerName,
        accountCount = accountCount,
    )

    data class PhoneRequest(val device: String, val app: String, val code: String)

    /**
     * Acepta conexiones hasta que una completa la sesión (las que fallan se
     * descartan) y entrega el bundle que devuelve [onRequest]. Devuelve las
     * cuentas entregadas, o 0 si se declinó. Cierra el listener al terminar.
     */
    suspend fun serve(onRequest: suspend (PhoneRequest) -> AccountBundle?): Int {
        var bad = 0
        try {
            while (true) {
                val channel = io { server.accept() }
                val frames = FrameChannel(channel)
                val result = frames.use {
                    try {
                        handle(it, onRequest)
                    } catch (e: TimeoutCancellationException) {
                        null
                    } catch (e: CancellationException) {
                        // Rethrow so cancelling serve stops the loop. TimeoutCancellationException
                        // is a subclass, so it must be caught above to count a slow client as one
                        // failed attempt rather than cancel the export.
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                }
                // 0 (declined) is non-null, so a declined request also ends serve.
                if (result != null) return result
                // Only failed connections count; with maxBadAttempts of 1 or less, the first
                // failure aborts.
                if (++bad >= maxBadAttempts) {
                    throw TransferException(
                        TransferException.Kind.PROTOCOL,
                        "demasiados intentos fallidos",
                    )
                }
            }
        } finally {
            // Runs on success, failure and cancellation; close() ignores errors, so a second call
            // is harmless.
            close()
        }
    }

    /** null = la conexión no completó una sesión real → seguir aceptando. */
    private suspend fun handle(
        frames: FrameChannel,
        onRequest: suspend (PhoneRequest) -> AccountBundle?,
    ): Int? {
        // handshake: un cliente ajeno no manda hello válido en 10 s
        val hello = decodeJson(withTimeout(10_000L) { io { frames.read() } })
        // A missing or non-integer "v" counts as 0 and is rejected.
        if (hello.str("proto") != "1bmail-transfer" || (hello["v"]?.jsonPrimitive?.intOrNull ?: 0) != 1) {
            return null
        }
        val phonePk = hello.str("pk")?.let {
            runCatching { TransferCrypto.unb64(it) }.getOrNull()
        } ?: return null
        val ownPk = TransferCrypto.publicKeyBytes(keyPair)
        val keys = TransferCrypto.sessionKeys(
            TransferCrypto.agree(keyPair, phonePk),
            token,
            ownPk,
            phonePk,
        )
        val recv = TransferCrypto.Direction(keys.phoneToDesktop, 2) // ← del teléfono
        val send = TransferCrypto.Direction(keys.desktopToPhone, 1) // → al teléfono

        val req = try {
            // A frame that fails to open throws GeneralSecurityException; other errors reach
            // serve's catch, and both count as a failed attempt.
            decodeJson(recv.open(withTimeout(10_000L) { io { frames.read() } }))
        } catch (_: GeneralSecurityException) {
            return null // no era el teléfono emparejado
        }
        if (req.str("type") != "request") return null

        // Sent before onRequest, which has no timeout here, so the phone knows to wait.
        io { frames.write(send.seal(encodeJson(buildJsonObject { put("type", "pending") }))) }
        val phone = PhoneRequest(
            device = req.str("device").orEmpty().take(80),
            app = req.str("app").orEmpty().take(80),
            code = keys.code,
        )
        val bundle = onRequest(phone)
        if (bundle == null) {
            // A failed decline write is ignored; the result is still 0.
            runCatching {
                io { frames.write(send.seal(encodeJson(buildJsonObject { put("type", "declined") }))) }
            }
            return 0
        }
        val body = buildJsonObject {
            put("type", "bundle")
            put(
                "bundle",
                json.parseToJsonElement(bundle.encode()),
            )
        }
        io { frames.write(send.seal(encodeJson(body))) }
        // el ack es informativo: la entrega ya se hizo; si no llega, se
        // cuentan las cuentas del bundle.
        val ack = runCatching {
            decodeJson(recv.open(withTimeout(15_000L) { io { frames.read() } }))
        }.getOrNull()
        // Falls back to the bundle size when the ack is missing, unreadable, not "received" or has
        // no "accounts".
        return (ack?.takeIf { it.str("type") == "received" }?.get("accounts") as? JsonPrimitive)?.intOrNull
            ?: bundle.accounts.size
    }

    override fun close() { runCatching { server.close() } }

    companion object {
        /**
         * Direcciones útiles para el QR: IPv4 privadas primero; se omiten
         * loopback, link-local y multicast.
         */
        fun localAddresses(): List<String> = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { runCatching { it.isUp && !it.isLoopback && !it.isVirtual }.getOrDefault(false) }
                .flatMap { Collections.list(it.inetAddresses) }
                .filter {
                    !it.isLoopbackAddress &&
                        !it.isLinkLocalAddress &&
                        !it.isMulticastAddress
                }
                .sortedWith(
                    compareBy<InetAddress>(
                        { it !is Inet4Address },
                        { !it.isSiteLocalAddress },
                    ),
                )
                .map { it.hostAddress.substringBefore('%') }
                .distinct()
        }.getOrDefault(emptyList())
    }
}
