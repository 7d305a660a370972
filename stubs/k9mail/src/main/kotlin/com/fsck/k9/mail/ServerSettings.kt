// Stand-in for the K-9 mail library: the members 1B Mail calls, doing the work through Angus Mail and mime4j.
package com.fsck.k9.mail

/** Where and how to reach an IMAP or SMTP server. */
data class ServerSettings(
    val type: String,
    val host: String,
    val port: Int,
    val connectionSecurity: ConnectionSecurity,
    val authenticationType: AuthType,
    val username: String,
    val password: String?,
    val clientCertificateAlias: String?,
    val extra: Map<String, String?> = emptyMap(),
)

enum class ConnectionSecurity { NONE, STARTTLS_REQUIRED, SSL_TLS_REQUIRED }

/** PLAIN sends the password (AUTHENTICATE PLAIN, else LOGIN); XOAUTH2 a token from the OAuth2TokenProvider. */
enum class AuthType { PLAIN, XOAUTH2, NONE }
