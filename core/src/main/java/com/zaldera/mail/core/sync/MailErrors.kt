package com.zaldera.mail.core.sync

import com.fsck.k9.mail.AuthenticationFailedException
import com.fsck.k9.mail.CertificateValidationException
import com.fsck.k9.mail.transport.smtp.NegativeSmtpReplyException
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.model.AccountId
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import net.thunderbird.core.common.exception.MessagingException

/**
 * Traducción de Throwable a MailError tipado: se inspecciona la cadena de
 * causas para distinguir red, certificados, autenticación, cuota y servidor.
 */
object MailErrors {

    fun from(e: Throwable, accountId: AccountId?): MailError {
        // Cortocircuito: un fallo que ya es nuestro trae su tipo exacto
        if (e is MailException) {
            return e.error
        }
        // The chain starts with e itself. Precedence comes from the order of the steps below, not
        // from how deep a cause sits.
        val chain = generateSequence(e) { it.cause }.toList()

        // 1) Error ya tipado del core: usarlo tal cual
        chain.filterIsInstance<MailException>().firstOrNull()
            ?.let { return it.error }

        // 2) Certificado no válido: capturar huella y asunto
        chain.filterIsInstance<CertificateValidationException>().firstOrNull()?.let { ce ->
            val cert = ce.certificateChain?.firstOrNull()
            // Empty when the exception carries no certificate chain.
            val fp = cert?.let { fingerprint(it.encoded) } ?: ""
            val subject = cert?.subjectX500Principal?.name ?: (ce.message ?: "certificado no válido")
            return MailError.Certificate(accountId, "", 0, fp, subject)
        }

        // 3) Autenticación
        chain.filterIsInstance<AuthenticationFailedException>().firstOrNull()?.let { ae ->
            return MailError.Authentication(accountId, ae.messageFromServer ?: ae.message ?: "autenticación rechazada")
        }

        // 4) SMTP con código de cuota/autenticación
        chain.filterIsInstance<NegativeSmtpReplyException>().firstOrNull()?.let { ne ->
            return when (ne.replyCode) {
                // SMTP 4xx replies count as transient and 5xx as permanent. 452 and 552 are the
                // storage-limit replies; 535, 534 and 530 are authentication refusals.
                452, 552 -> MailError.Quota(accountId, ne.replyText ?: "límite superado")
                535, 534, 530 -> MailError.Authentication(accountId, ne.replyText ?: "SMTP AUTH")
                else -> MailError.Server(accountId, "SMTP ${ne.replyCode} ${ne.replyText ?: ""}".trim(), ne.replyCode >= 500)
            }
        }

        // 5) Red: UnknownHost / Connect / NoRouteToHost / SocketTimeout y demás IOException
        chain.firstOrNull { it is IOException }?.let { io ->
            val detail = when (io) {
                is UnknownHostException -> "no se encuentra el servidor (${io.message})"
                is ConnectException -> "no se puede conectar (${io.message})"
                is NoRouteToHostException -> "sin ruta al servidor"
                is SocketTimeoutException -> "tiempo de espera agotado"
                else -> io.message ?: io.javaClass.simpleName
            }
            // Any IOException at any depth ends here, so this step must stay after the typed
            // checks or it would hide them.
            return MailError.Network(accountId, detail)
        }

        // 6) Servidor: indicios de cuota en el texto; comando rechazado
        val msg = chain.firstNotNullOfOrNull { it.message } ?: e.javaClass.simpleName
        // msg is the first non-null message in the chain, falling back to the outer class name.
        if (msg.contains("OVERQUOTA", ignoreCase = true) || msg.contains("quota", ignoreCase = true)) {
            return MailError.Quota(accountId, msg)
        }
        // Only the outermost exception is tested here, not the whole chain.
        if (e is MessagingException) {
            val transient = msg.contains("UNAVAILABLE", true) || msg.contains("INUSE", true)
                || msg.contains("LIMIT", true)
            // The flag is false for messages that hint at temporary conditions.
            return MailError.Server(accountId, msg, !transient)
        }

        // 7) Desconocido
        return MailError.Unknown(accountId, msg)
    }

    /** ¿Hay alguna IOException en la cadena de causas? */
    fun isConnectionProblem(e: Throwable): Boolean =
        generateSequence(e) { it.cause }.any {
            // This ignores the precedence in from(), so it can return true even when from() gives
            // a certificate or authentication error.
            it is IOException
        }

    /** Huella SHA-256 en hex con dos puntos entre bytes. */
    fun fingerprint(der: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(der).joinToString(":") { "%02X".format(it) }
}
