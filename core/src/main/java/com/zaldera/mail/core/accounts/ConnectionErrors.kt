package com.zaldera.mail.core.accounts

import com.fsck.k9.mail.AuthenticationFailedException
import com.fsck.k9.mail.CertificateValidationException
import com.fsck.k9.mail.MissingCapabilityException
import com.fsck.k9.mail.transport.smtp.NegativeSmtpReplyException
import com.zaldera.mail.core.api.AuthFailureReason
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.discovery.Providers
import com.zaldera.mail.core.model.AccountId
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
 * Clasifica las excepciones de la librería de correo (k-9) en [MailError] *tipados*, para
 * que la app pueda reaccionar y el usuario reciba un mensaje accionable en vez de un volcado de traza.
 *
 * Para los fallos de autenticación deduce del texto del servidor (p. ej. "Authentication
 * failed.", "5.7.9 Application-specific password required", un 535 de SMTP…) un [AuthFailureReason]
 * y, si el proveedor es conocido, un enlace de ayuda.
 */
object ConnectionErrors {

    fun classify(e: Throwable, server: ServerConfig, accountId: AccountId? = null): MailError {
        // Holds the exception and all its causes. Each step below takes the first match anywhere
        // in this list, so step order sets priority: a certificate failure wrapped in an
        // SSLException is reported as a certificate problem, not as TLS.
        val chain = generateSequence(e) { it.cause }.toList()

        // 1) Certificado.
        chain.filterIsInstance<CertificateValidationException>().firstOrNull()?.let { cve ->
            val leaf = cve.certificateChain.firstOrNull()
            // With no leaf certificate, the fingerprint and subject are empty strings.
            return MailError.Certificate(
                accountId = accountId,
                host = server.host,
                port = server.port,
                sha256Fingerprint = leaf?.let { fingerprint(it) } ?: "",
                subject = leaf?.subjectX500Principal?.name ?: "",
            )
        }

        // 2) Autenticación. Se prefiere el texto del servidor (`messageFromServer`) al `message`.
        chain.filterIsInstance<AuthenticationFailedException>().firstOrNull()?.let {
            return authError(it.messageFromServer ?: it.message ?: "", server, accountId)
        }

        // 3) SMTP: 530, 534, 535 y 454, los 5xx con código ampliado 5.7.x y los textos reconocidos
        //    por [textReason] se tratan como fallo de autenticación.
        chain.filterIsInstance<NegativeSmtpReplyException>().firstOrNull()?.let { n ->
            val es = n.enhancedStatusCode
            // 454 is a 4xx code but still counts as authentication. Any other reply counts only if
            // it is 5xx with a 5.7.x enhanced code, or if its text matches a known rejection.
            val auth = n.replyCode in setOf(530, 534, 535, 454) ||
                (es != null && es.subject == 7 && n.replyCode >= 500) ||
                textReason(n.replyText) != null
            // The third argument is true only for 5xx replies.
            return if (auth) authError("${n.replyCode} ${n.replyText}", server, accountId)
                   else MailError.Server(accountId, "${n.replyCode} ${n.replyText}", n.replyCode >= 500)
        }

        // 4) IMAP: respuesta negativa del servidor, detectada por nombre de clase. Solo si el texto
        //    apunta a un rechazo de credenciales/protocolo se clasifica como autenticación.
        chain.firstOrNull { it.javaClass.simpleName == "NegativeImapResponseException" }?.let { ex ->
            val text = ex.message.orEmpty()
            return if (textReason(text) != null) {
                authError(text, server, accountId)
            } else {
                // An IMAP rejection with unrecognised text is reported as a server error, not as
                // authentication.
                MailError.Server(accountId, text, true)
            }
        }

        // 5) Red / transporte.
        chain.filterIsInstance<UnknownHostException>().firstOrNull()
            ?.let { return MailError.Network(accountId, "No se encuentra el servidor ${server.host}") }
        chain.firstOrNull { it is ConnectException || it is NoRouteToHostException }
            ?.let { return MailError.Network(accountId, "${server.host}:${server.port} no acepta conexiones") }
        chain.filterIsInstance<SocketTimeoutException>().firstOrNull()
            ?.let { return MailError.Network(accountId, "${server.host}:${server.port} no responde") }

        // 6) Capacidad ausente en el servidor.
        chain.filterIsInstance<MissingCapabilityException>().firstOrNull()?.let {
            return MailError.Server(accountId, "El servidor no admite ${it.capabilityName}", true)
        }

        // 7) TLS sin CertificateValidationException (handshake roto, protocolo/cifrado sin acuerdo…).
        chain.filterIsInstance<SSLException>().firstOrNull()
            ?.let { return MailError.Network(accountId, "Fallo de TLS con ${server.host}:${server.port} (${it.message ?: "sin detalle"})") }

        // When the top exception has no message, its simple class name is used instead.
        return MailError.Unknown(accountId, e.message ?: e.javaClass.simpleName)
    }

    /**
     * Extrae de un texto de rechazo (respuesta SMTP/IMAP, mensaje) una pista de por qué ha fallado la
     * autenticación, o `null` si el texto no encaja con ningún patrón conocido de rechazo.
     */
    internal fun textReason(text: String): AuthFailureReason? {
        // Lowercasing lets the all-lowercase patterns below match regardless of the server's
        // casing.
        val t = text.lowercase()
        // Branches are tried in order and the first match wins, so "Authentication failed: 5.7.9
        // application-specific password required" yields APP_PASSWORD_REQUIRED, not
        // BAD_CREDENTIALS. Since `&&` binds tighter than `||`, "basic auth" counts only when
        // "disabled" also appears.
        return when {
            // Contraseña de aplicación requerida.
            "application-specific password" in t || "app password" in t || "app-specific password" in t ||
                "5.7.9" in t || "anwendungsspezifisch" in t -> AuthFailureReason.APP_PASSWORD_REQUIRED
            // Autenticación básica deshabilitada por el proveedor.
            "basic authentication is disabled" in t || "basicauthblocked" in t ||
                "basic auth" in t && "disabled" in t || "5.7.30 " in t ||
                "basic authentication is not supported" in t -> AuthFailureReason.OAUTH_REQUIRED
            // Protocolo desactivado en la cuenta.
            "not enabled for imap" in t || "user is authenticated but not connected" in t ||
                "smtpclientauthentication is disabled" in t || "yet to enable imap" in t ||
                Regex("""(imap|pop3?|smtp)[^.]{0,40}(disabled|not enabled|not allowed|deaktiviert|nicht aktiviert|desactivad)""")
                    .containsMatchIn(t) -> AuthFailureReason.PROTOCOL_DISABLED
            // La cuenta requiere iniciar sesión desde el navegador.
            "webalert" in t || "web browser" in t || "web login required" in t ||
                "5.7.14" in t -> AuthFailureReason.WEB_LOGIN_REQUIRED
            // Rechazo genérico de credenciales.
            "invalid credentials" in t || "authenticationfailed" in t ||
                "authentication failed" in t || "username and password not accepted" in t ||
                "5.7.8" in t || "incorrect password" in t || "login failed" in t ||
                "authentication unsuccessful" in t || "invalid login" in t ->
                AuthFailureReason.BAD_CREDENTIALS
            else -> null
        }
    }

    private fun authError(serverText: String, server: ServerConfig, accountId: AccountId?): MailError.Authentication {
        val provider = Providers.forServerHost(server.host)
        // The caller already knows authentication failed, so unrecognised text falls back to
        // BAD_CREDENTIALS.
        var reason = textReason(serverText) ?: AuthFailureReason.BAD_CREDENTIALS
        // En cuentas de Microsoft sin OAuth2, un rechazo genérico de credenciales se presenta como
        //    OAuth requerido.
        if ((provider?.kind == ProviderKind.OUTLOOK_COM || provider?.kind == ProviderKind.MICROSOFT_365) &&
            server.auth != AuthMethod.OAUTH2 && reason == AuthFailureReason.BAD_CREDENTIALS
        ) {
            // Only the fallback or generic reason is replaced; more specific reasons such as
            // APP_PASSWORD_REQUIRED are kept.
            reason = AuthFailureReason.OAUTH_REQUIRED
        }
        val help = when (reason) {
            // With no known provider, every reason gets a null help link.
            AuthFailureReason.PROTOCOL_DISABLED -> provider?.enableImapHelpUrl
            AuthFailureReason.APP_PASSWORD_REQUIRED,
            AuthFailureReason.BAD_CREDENTIALS -> provider?.appPasswordHelpUrl
            else -> null
        }
        // Server text is trimmed and capped at 300 characters.
        return MailError.Authentication(accountId, serverText.trim().take(300), true, reason, help)
    }

    /**
     * SHA-256 over the certificate's encoded bytes, shown as uppercase hex pairs joined by colons.
     * The 32 bytes give 95 characters, such as "3F:A0:…:7C".
     */
    fun fingerprint(cert: X509Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(cert.encoded)
            .joinToString(":") { "%02X".format(it) }
}
