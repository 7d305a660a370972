/*
 * Tests a new account's incoming and outgoing servers at the same time, and keeps each server
 * certificate that failed validation so trustCertificate can accept it later. test runs both
 * checks through side, which does the blocking work on the IO dispatcher and turns any exception
 * into a classified failure. When that happens, side also records the rejected certificate in
 * rejected. toServerSettings converts a ServerConfig into the mail library's settings.
 */
package com.zaldera.mail.core.accounts

import com.zaldera.mail.core.api.AccountSetup
import com.zaldera.mail.core.api.ConnectionTestResult
import com.zaldera.mail.core.api.DiscoveryEvent
import com.zaldera.mail.core.discovery.AutoDiscovery
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.engine.DesktopEngine
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible

class RealAccountSetup(
    private val engine: () -> DesktopEngine, // resolved lazily on each use
    private val discovery: AutoDiscovery = AutoDiscovery(),
) : AccountSetup {

    /**
     * Keys have the form "host:port:fingerprint". Both test sides may write here at once from IO
     * threads.
     */
    private val rejected = ConcurrentHashMap<String, X509Certificate>()

    override fun discover(email: String): Flow<DiscoveryEvent> = discovery.discover(email)

    override suspend fun test(
        incoming: ServerConfig, outgoing: ServerConfig, secret: String?,
    ): ConnectionTestResult = coroutineScope {
        val imap = async {
            side(incoming, secret) { s, oauth ->
                val store = engine().imapStore(s, oauth, "test")
                // The connections are closed in the finally block even when getFolders throws.
                try { store.getFolders() } finally { store.closeAllConnections() }
            }
        }
        val smtp = async {
            side(outgoing, secret) { s, oauth ->
                engine().smtp(s, oauth).checkSettings()
            }
        }
        // side catches every Exception, so these awaits yield Ok or Failed rather than rethrowing
        // such errors.
        ConnectionTestResult(imap.await(), smtp.await())
    }

    override suspend fun trustCertificate(host: String, port: Int, sha256Fingerprint: String): Boolean {
        // remove makes each recorded certificate trustable only once. A second call, or a host,
        // port or fingerprint that doesn't match a recorded failure, returns false without
        // contacting the engine.
        val cert = rejected.remove("$host:$port:$sha256Fingerprint") ?: return false
        engine().acceptCertificate(host, port, cert)
        return true
    }

    private suspend fun side(
        cfg: ServerConfig,
        secret: String?,
        block: (com.fsck.k9.mail.ServerSettings, com.fsck.k9.mail.oauth.OAuth2TokenProvider?) -> Unit,
    ): ConnectionTestResult.SideResult = runInterruptible(Dispatchers.IO) {
        try {
            // With OAUTH2 the secret is handed over as the token, or "" if null, and the password
            // is null. For other methods the secret becomes the password.
            val oauth = if (cfg.auth == AuthMethod.OAUTH2) StaticTokenProvider(cfg.username, secret.orEmpty()) else null
            block(cfg.toServerSettings(if (cfg.auth == AuthMethod.OAUTH2) null else secret), oauth)
            ConnectionTestResult.SideResult.Ok
        } catch (e: Exception) {
            // If the cause chain carries an untrusted certificate, remember it for trustCertificate().
            val cert = generateSequence(e as Throwable) { it.cause }
                .filterIsInstance<com.fsck.k9.mail.CertificateValidationException>()
                .firstOrNull()?.certificateChain?.firstOrNull()
            // Only the first certificate in the chain is kept. A later failure with the same key
            // overwrites the earlier entry.
            if (cert != null) rejected["${cfg.host}:${cfg.port}:${ConnectionErrors.fingerprint(cert)}"] = cert
            ConnectionTestResult.SideResult.Failed(ConnectionErrors.classify(e, cfg))
        }
    }

    /** Holds one access token; for XOAUTH2 connection tests. */
    private class StaticTokenProvider(private val user: String, private val token: String) :
        com.fsck.k9.mail.oauth.OAuth2TokenProvider {
        override fun getUsernames(): Set<String> = setOf(user)

        override fun getToken(timeoutMillis: Long): String = token

        override fun invalidateToken() = Unit
    }
}

fun ServerConfig.toServerSettings(password: String?): com.fsck.k9.mail.ServerSettings =
    com.fsck.k9.mail.ServerSettings(
        type = protocol.name.lowercase(),
        host = host,
        port = port,
        connectionSecurity = when (security) {
            ConnectionSecurity.SSL_TLS -> com.fsck.k9.mail.ConnectionSecurity.SSL_TLS_REQUIRED
            ConnectionSecurity.STARTTLS -> com.fsck.k9.mail.ConnectionSecurity.STARTTLS_REQUIRED
            ConnectionSecurity.NONE -> com.fsck.k9.mail.ConnectionSecurity.NONE
        },
        authenticationType = when (auth) {
            // Both password kinds authenticate the same way and differ only in where the user
            // obtained the secret.
            AuthMethod.PASSWORD, AuthMethod.APP_PASSWORD -> com.fsck.k9.mail.AuthType.PLAIN
            AuthMethod.OAUTH2 -> com.fsck.k9.mail.AuthType.XOAUTH2
            AuthMethod.NONE -> com.fsck.k9.mail.AuthType.NONE
        },
        username = username,
        password = password,
        clientCertificateAlias = null,
    )
