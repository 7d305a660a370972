package com.zaldera.mail.core.accounts.transfer

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Invitación de la transferencia, pegada/escaneada en el móvil:
 *
 * `1bmail-transfer:1?h=192.168.1.20,fe80%3A%3A12&p=47183&k=<b64 clave del escritorio>&t=<b64 token>`
 *
 * - Todos los parámetros van en **la query, percent-encoded** (`java.net.URLEncoder/URLDecoder`,
 *   que decodifican `%3A`, `%2F`, etc.), así el formato es seguro frente a cualquier host
 *   (IPv6 de enlace local con `%`/zona, nombres largos, …). Sin esquema jerárquico ni decodificación
 *   manual.
 * - `h`: hosts candidatos separados por coma.
 * - `p`: puerto del listener del escritorio.
 * - `k`: clave efímera PÚBLICA del escritorio.
 * - `t`: token de la sesión (al menos 16 bytes).
 * - `n` (opcional): nombre del ordenador (p. ej. `PC-30-01`), para que la app móvil lo muestre sin
 *   esperar al handshake y que el usuario reconozca la transferencia.
 * - `c` (opcional): nº de cuentas a transferir (ídem — mismo motivo).
 * El esquema y la versión identifican el protocolo de transferencia y su versión (`1`); una versión
 * mayor que la máxima admitida se **rechaza** al parsear.
 */
data class TransferInvite(
    val hosts: List<String>,
    val port: Int,
    /** Clave efímera pública del escritorio. */
    val desktopPublicKey: ByteArray,
    /** Token de sesión. */
    val token: ByteArray,
    /** Nombre del ordenador emisor, para mostrarlo en el móvil ([n], opcional). */
    val computerName: String = "",
    /** Nº de cuentas a transferir, para mostrarlo en el móvil ([c], opcional). */
    val accountCount: Int = 0,
    /** Versión del protocolo (la incluye [encode]; se distingue al parsear). */
    val version: Int = 1,
) {
    /**
     * Compares the encoded text because the ByteArray fields would otherwise compare by reference.
     * A blank name or a count of 0 or less is left out of the text, so such invites equal the same
     * invite without them.
     */
    override fun equals(other: Any?): Boolean = other is TransferInvite && encode() == other.encode()
    override fun hashCode(): Int = encode().hashCode()

    /**
     * Codifica la invitación en su forma de texto (lo que va en el QR). Los hosts se codifican por
     * separado para conservar el separador `,` (no percent-encoded), y cada valor se percent-encodea.
     */
    fun encode(): String = buildString {
        append(SCHEME).append(':').append(version).append('?')
        // Each host is encoded on its own, so a comma inside a host is escaped and only the
        // separators stay literal. For example, "fe80::12" becomes "fe80%3A%3A12".
        append("h=").append(hosts.joinToString(",") { enc(it) })
        append("&p=").append(port)
        append("&k=").append(TransferCrypto.b64(desktopPublicKey))
        append("&t=").append(TransferCrypto.b64(token))
        if (computerName.isNotEmpty()) append("&n=").append(enc(computerName))
        if (accountCount > 0) append("&c=").append(accountCount)
    }

    /**
     * Leaves the key and token bytes out of the text.
     */
    override fun toString(): String = "TransferInvite(hosts=$hosts, port=$port, name=$computerName, accounts=$accountCount, key=***)"

    companion object {
        const val SCHEME = "1bmail-transfer"

        // URLEncoder usa '+' para el espacio; lo normalizamos a %20 para un decode simétrico correcto.
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
        private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

        /**
         * Parsea una invitación. Devuelve `null` si el texto no es una invitación válida, y
         * lanza [UnsupportedVersionException] si es de una versión **más nueva** que la que conoce.
         */
        fun parse(text: String): TransferInvite? {
            val t = text.trim()
            if (!t.startsWith("$SCHEME:", ignoreCase = true)) return null
            val rest = t.substring(SCHEME.length + 1)
            // Without '?' the whole rest is read as the version, and the query stays empty, so
            // parsing then fails on the missing port.
            val version = rest.substringBefore('?').toIntOrNull() ?: return null
            // Only newer versions throw; version 1 or lower parses, and a missing or non-numeric
            // version returns null.
            if (version > 1) throw UnsupportedVersionException(version)
            val query = rest.substringAfter('?', "")
            // Pieces without '=' are dropped, and for a repeated key the last value wins. Each
            // value keeps any further '=' after the first.
            val p = query.split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }

            val hosts = runCatching { p["h"]?.split(',')?.map { dec(it) }?.filter { it.isNotBlank() } ?: emptyList() }.getOrNull() ?: return null
            val port = p["p"]?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            val key = p["k"]?.let { runCatching { TransferCrypto.unb64(it) }.getOrNull() } ?: return null
            val token = p["t"]?.let { runCatching { TransferCrypto.unb64(it) }.getOrNull() }?.takeIf { it.size >= 16 } ?: return null
            if (hosts.isEmpty()) return null

            // An undecodable name becomes "" instead of rejecting the invite, and a long name is
            // cut to 64 chars.
            val name = p["n"]?.let { runCatching { dec(it) }.getOrNull() }.orEmpty().take(64)
            // A non-numeric count becomes 0, so the field is omitted again on encode.
            val count = p["c"]?.toIntOrNull() ?: 0
            return TransferInvite(hosts, port, key, token, name, count, version)
        }
    }
}
