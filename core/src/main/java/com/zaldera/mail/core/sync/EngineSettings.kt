package com.zaldera.mail.core.sync

import com.fsck.k9.mail.AuthType
import com.fsck.k9.mail.AuthenticationFailedException
import com.fsck.k9.mail.ConnectionSecurity
import com.fsck.k9.mail.ServerSettings
import com.fsck.k9.mail.oauth.OAuth2TokenProvider
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity as Sec
import com.zaldera.mail.core.model.ServerConfig
import kotlinx.coroutines.runBlocking

/** Construye los ServerSettings del motor a partir del modelo propio. */
object EngineSettings {

    suspend fun imap(account: Account, credentials: CredentialSource): ServerSettings =
        build("imap", account.incoming, account, credentials, smtp = false)

    suspend fun smtp(account: Account, credentials: CredentialSource): ServerSettings =
        build("smtp", account.outgoing, account, credentials, smtp = true)

    private suspend fun build(
        type: String,
        c: ServerConfig,
        account: Account,
        credentials: CredentialSource,
        smtp: Boolean,
    ): ServerSettings {
        // Both encrypted choices map to the engine's REQUIRED modes. Only NONE connects
        // unencrypted.
        val security = when (c.security) {
            Sec.SSL_TLS -> ConnectionSecurity.SSL_TLS_REQUIRED
            Sec.STARTTLS -> ConnectionSecurity.STARTTLS_REQUIRED
            Sec.NONE -> ConnectionSecurity.NONE
        }
        // Password and app password both go as PLAIN. A missing stored secret fails here with an
        // authentication error instead of connecting without one.
        val (authType, password) = when (c.auth) {
            AuthMethod.PASSWORD, AuthMethod.APP_PASSWORD -> {
                val pw = credentials.password(account, smtp)
                    ?: throw MailException(MailError.Authentication(account.id, "sin contraseña guardada", true))
                AuthType.PLAIN to pw
            }
            // XOAUTH2: el token no va en la contraseña de este ServerSettings.
            AuthMethod.OAUTH2 -> AuthType.XOAUTH2 to null
            AuthMethod.NONE -> AuthType.NONE to null
        }
        // Valores IMAP por defecto: namespace auto, compresión y client-info.
        val extra = when (type) {
            "imap" -> mapOf(
                "autoDetectNamespace" to "true",
                "useCompression" to "true",
                "sendClientInfo" to "true",
            )
            else -> emptyMap()
        }
        return ServerSettings(
            type = type,
            host = c.host,
            port = c.port,
            connectionSecurity = security,
            authenticationType = authType,
            username = c.username,
            password = password,
            clientCertificateAlias = null,
            extra = extra,
        )
    }

    /**
     * Construye el proveedor OAuth del motor para una cuenta con OAUTH2 en
     * entrada o salida; null en otro caso.
     */
    fun oauthProvider(account: Account, credentials: CredentialSource): OAuth2TokenProvider? {
        // OAuth on either side is enough, because one provider serves the whole account.
        if (account.incoming.auth != AuthMethod.OAUTH2 && account.outgoing.auth != AuthMethod.OAUTH2) return null
        // Proveedor directo de la fuente si lo da; si no, puente runBlocking sobre oauthToken.
        return credentials.engineTokenProvider(account) ?: object : OAuth2TokenProvider {
            // The engine may match the token against either the incoming login name or the account
            // address.
            override fun getUsernames(): Set<String> =
                setOf(account.incoming.username, account.email)
            // runBlocking blocks the engine's calling thread until oauthToken returns.
            override fun getToken(timeoutMillis: Long): String = runBlocking {
                try { credentials.oauthToken(account) ?: throw AuthenticationFailedException("sin token OAuth guardado") } // MailException se traduce al error de autenticación del motor
                catch (e: MailException) { throw AuthenticationFailedException(e.error.toString()) }
            }
            override fun invalidateToken() { credentials.invalidateOAuth(account) }
        }
    }
}
