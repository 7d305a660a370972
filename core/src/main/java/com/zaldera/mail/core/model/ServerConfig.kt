/*
 * Holds one server's connection and login settings as an immutable value with structural equality.
 */
package com.zaldera.mail.core.model

data class ServerConfig(
    val protocol: ServerProtocol,
    val host: String,
    val port: Int,
    val security: ConnectionSecurity,
    val username: String,
    val auth: AuthMethod,
)
