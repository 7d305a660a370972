/*
 * Holds one server's settings in serializable bundle form and converts them to and from
 * ServerConfig, keeping security and auth as plain text. Names are matched without regard to case,
 * and unknown text falls back to SSL_TLS or PASSWORD, so an odd bundle still yields a config.
 */
package com.zaldera.mail.core.accounts.transfer

import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol
import kotlinx.serialization.Serializable

/** Configuración de servidor en el paquete: nunca incluye contraseñas/tokens. */
@Serializable
data class BundleServer(
    val host: String,
    val port: Int,
    val security: String = "SSL_TLS",
    val username: String = "",   // vacío = usar el email
    val auth: String = "PASSWORD",
) {
    /**
     * Text that names no AuthMethod, including an empty string, gives PASSWORD instead of an
     * error.
     */
    val authMethod: AuthMethod get() =
        AuthMethod.values().firstOrNull { it.name.equals(auth, true) } ?: AuthMethod.PASSWORD

    /** Convierte a [ServerConfig]; sin usuario preconfigurado se usa el email de la cuenta. */
    fun toConfig(protocol: ServerProtocol, email: String) = ServerConfig(
        protocol = protocol,
        host = host.trim(),
        port = port,
        security = ConnectionSecurity.values()
            .firstOrNull { it.name.equals(security, true) }
            ?: ConnectionSecurity.SSL_TLS,
        username = username.ifBlank { email },
        auth = authMethod,
    )

    companion object {
        // Copies the username as stored; toConfig uses the email in its place only when it is
        // blank.
        fun of(s: ServerConfig) = BundleServer(
            host = s.host,
            port = s.port,
            security = s.security.name,
            username = s.username,
            auth = s.auth.name,
        )
    }
}
