/*
 * Turns a failed mail connection into one MailError by walking the exception's cause chain and
 * checking categories in a fixed order: certificate, authentication, server replies, network
 * reachability, missing capability, TLS, then a generic fallback. Authentication failures go
 * through authError, which reads the server text with textReason, takes the provider from the host
 * to pick the reason, and attaches that provider's help link. fingerprint is also used to report
 * the certificate in a Certificate error.
 */
package com.zaldera.mail.core.accounts

import com.fsck.k9.mail.AuthenticationFailedException
import com.fsck.k9.mail.CertificateValidationException
import com.fsck.k9.mail.MissingCapabilityException
import com.fsck.k9.mail.transport.smtp.NegativeSmtpReplyException
import com.zaldera.mail.core.api.AuthFailureReason
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.discovery.Providers
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ServerConfig

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.cert.X509Certificate

import javax.net.ssl.SSLException

/**
 * Clasificador de errores de conexión: recorre la cadena de causas y decide el
 * texto según el proveedor y el host: "necesita app password" ≠ "IMAP apagado" ≠
 * "el puerto no responde".
 */
object ConnectionErrors {

    /**
     * The first category that matches anywhere in the chain wins, whatever its depth, so an
     * SSLException that wraps a CertificateValidationException is still reported as Certificate.
     */
    fun classify(e: Throwable, server: ServerConfig, accountId: String? = null): MailError {
        // Holds e followed by each nested cause, in order, ending at the first throwable whose
        // cause is null.
        val chain = generateSequence(e) { it.cause }.toList()

        // 1) Certificado
        chain.filterIsInstance<CertificateValidationException>().firstOrNull()?.let { c ->
            val leaf = c.certificateChain.firstOrNull()
            // The leaf is the first certificate of the chain; with an empty chain the fingerprint
            // and subject fall back to empty strings.
            return MailError.Certificate(
                accountId = accountId,
                host = server.host,
                port = server.port,
                sha256 = leaf?.let { fingerprint(it) } ?: "",
                subject = leaf?.subjectX500Principal?.name ?: "",
            )
        }

        // 2) El servidor rechazó las credenciales
        chain.filterIsInstance<AuthenticationFailedException>().firstOrNull()?.let {
            // Prefers the server's own reply text over the exception message, so textReason sees
            // the provider's wording.
            return authError(it.messageFromServer ?: it.message.orEmpty(), server, accountId)
        }

        // 2b) El servidor rechazó la autenticación (transporte SMTP)
        chain.filterIsInstance<NegativeSmtpReplyException>().firstOrNull()?.let {
            val enhanced = it.enhancedStatusCode
            // Example: reply 550 with enhanced status 5.7.1 has subject 7 and code at least 500,
            // so it counts as an auth failure; 421 with unrelated text does not.
            val noAuth = it.replyCode in setOf(530, 534, 535, 454)
                || (enhanced?.subject == 7 && it.replyCode >= 500) // 5.7.x
                || textReason(it.replyText) != null
            // Non-auth replies become Server errors that are permanent only for 5xx codes, so the
            // 421 above is marked temporary.
            return if (noAuth) authError("${it.replyCode} ${it.replyText}", server, accountId)
            else MailError.Server(accountId, "${it.replyCode} ${it.replyText}", it.replyCode >= 500)
        }

        // 2c) Ídem en IMAP: respuesta negativa del servidor, reconocida por nombre de clase
        chain.firstOrNull { it.javaClass.simpleName == "NegativeImapResponseException" }?.let {
            // A null message becomes "", which textReason never matches, so such a reply ends as a
            // permanent Server error.
            val text = it.message ?: ""
            return if (textReason(text) != null) authError(text, server, accountId)
            else MailError.Server(accountId, text, permanent = true)
        }

        // 3) No hay a quién llamar: el host no resuelve
        chain.filterIsInstance<UnknownHostException>().firstOrNull()?.let {
            return MailError.Network(accountId, "No se encuentra el servidor ${server.host}")
        }
        // ConnectException and NoRouteToHostException share one message because the user can act
        // the same way on both.
        chain.filterIsInstance<ConnectException>().firstOrNull()?.let {
            return MailError.Network(accountId, "${server.host}:${server.port} no acepta conexiones")
        }
        chain.filterIsInstance<NoRouteToHostException>().firstOrNull()?.let {
            return MailError.Network(accountId, "${server.host}:${server.port} no acepta conexiones")
        }
        chain.filterIsInstance<SocketTimeoutException>().firstOrNull()?.let {
            return MailError.Network(accountId, "${server.host}:${server.port} no responde")
        }

        // 4) El servidor vive pero no nos quiere servir ese protocolo
        chain.filterIsInstance<MissingCapabilityException>().firstOrNull()?.let {
            return MailError.Server(accountId, "El servidor no admite ${it.capabilityName}", permanent = true)
        }

        // 5) Fallo de SSL/TLS distinto del certificado (handshake)
        chain.filterIsInstance<SSLException>().firstOrNull()?.let {
            // Comes after every other check, so only TLS failures not classed above reach it; a
            // null message is shown as "sin detalle".
            return MailError.Network(accountId, "Fallo de TLS con ${server.host}:${server.port} (${it.message ?: "sin detalle"})")
        }

        // Uses the top-level exception's message, or its simple class name when the message is
        // null.
        return MailError.Unknown(accountId, e.message ?: e.javaClass.simpleName)
    }

    private fun authError(serverText: String, server: ServerConfig, accountId: String?): MailError.Authentication {
        val provider = Providers.forServerHost(server.host)
        // Text that textReason cannot place is treated as wrong credentials by default.
        var reason = textReason(serverText) ?: AuthFailureReason.BAD_CREDENTIALS
        // En Microsoft, sin OAuth2, un fallo de credenciales se trata como que hace falta OAuth
        if ((provider?.kind == ProviderKind.OUTLOOK_COM || provider?.kind == ProviderKind.MICROSOFT_365)
            && server.auth != AuthMethod.OAUTH2 && reason == AuthFailureReason.BAD_CREDENTIALS
        ) {
            // Example: an Outlook.com host with password auth replying "535 Authentication
            // unsuccessful" first maps to BAD_CREDENTIALS, then becomes OAUTH_REQUIRED, and its
            // help link is null.
            reason = AuthFailureReason.OAUTH_REQUIRED
        }
        val help = when (reason) {
            AuthFailureReason.APP_PASSWORD_REQUIRED,
            AuthFailureReason.BAD_CREDENTIALS -> provider?.appPasswordHelpUrl
            AuthFailureReason.PROTOCOL_DISABLED -> provider?.enableImapHelpUrl
            else -> null
        }
        // The server text is trimmed and cut to 300 characters, and wrongCredentials is true for
        // every reason.
        return MailError.Authentication(accountId, serverText.trim().take(300), wrongCredentials = true, reason, help)
    }

    /** Diagnóstico por el texto del servidor. */
    internal fun textReason(text: String): AuthFailureReason? {
        val t = text.lowercase()
        // Branches are tested top to bottom, so text with both "app password" and "invalid
        // credentials" gives APP_PASSWORD_REQUIRED. && binds tighter than ||, so "basic auth"
        // counts only together with "disabled". The regex matches "imap access is disabled"
        // because up to 40 characters other than a period may come between the protocol and the
        // verb.
        return when {
            "application-specific password" in t || "app password" in t ||
                "app-specific password" in t || "5.7.9" in t || "anwendungsspezifisch" in t ->
                AuthFailureReason.APP_PASSWORD_REQUIRED
            "basic authentication is disabled" in t || "basicauthblocked" in t || "basic auth" in t && "disabled" in t ->
                AuthFailureReason.OAUTH_REQUIRED
            // IMAP/POP/SMTP apagado en la cuenta; la solución es encenderlo, no tocar la clave.
            "not enabled for imap" in t || "user is authenticated but not connected" in t ||
                "smtpclientauthentication is disabled" in t || "yet to enable imap" in t ||
                Regex("(imap|pop3?|smtp)[^.]{0,40}(disabled|not enabled|not allowed|deaktiviert|nicht aktiviert|desactivad)").containsMatchIn(t) ->
                AuthFailureReason.PROTOCOL_DISABLED
            "webalert" in t || "web browser" in t || "web login required" in t ||
                "5.7.14" in t ->
                AuthFailureReason.WEB_LOGIN_REQUIRED
            "invalid credentials" in t || "authenticationfailed" in t ||
                "authentication failed" in t || "username and password not accepted" in t ||
                "5.7.8" in t || "incorrect password" in t || "login failed" in t ||
                "authentication unsuccessful" in t || "invalid login" in t ->
                AuthFailureReason.BAD_CREDENTIALS
            else -> null
        }
    }

    /**
     * Hashes the certificate's DER encoding; each of the 32 digest bytes becomes two uppercase hex
     * digits, joined by colons.
     */
    fun fingerprint(cert: X509Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(cert.encoded)
            .joinToString(":") { "%02X".format(it) }
}
