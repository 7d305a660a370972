// Stand-in for the K-9 mail library: the members 1B Mail calls, doing the work through Angus Mail and mime4j.
package com.fsck.k9.mail.transport.smtp

import com.fsck.k9.mail.AuthType
import com.fsck.k9.mail.AuthenticationFailedException
import com.fsck.k9.mail.CertificateChainException
import com.fsck.k9.mail.CertificateValidationException
import com.fsck.k9.mail.ConnectionSecurity
import com.fsck.k9.mail.Message
import com.fsck.k9.mail.MissingCapabilityException
import com.fsck.k9.mail.ServerSettings
import com.fsck.k9.mail.oauth.OAuth2TokenProvider
import com.fsck.k9.mail.ssl.BoundSslSocketFactory
import com.fsck.k9.mail.ssl.TrustedSocketFactory
import jakarta.mail.Session
import jakarta.mail.URLName
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage as JakartaMessage
import java.io.ByteArrayOutputStream
import java.util.Properties
import net.thunderbird.core.common.exception.MessagingException
import org.eclipse.angus.mail.smtp.SMTPAddressFailedException
import org.eclipse.angus.mail.smtp.SMTPSendFailedException
import org.eclipse.angus.mail.smtp.SMTPSenderFailedException
import org.eclipse.angus.mail.smtp.SMTPTransport

/** The server answered a command with a 4xx/5xx reply. [replyText] is the text after the code. */
class NegativeSmtpReplyException(
    val replyCode: Int,
    val replyText: String,
    val enhancedStatusCode: EnhancedStatusCode? = parseEnhancedStatusCode(replyText),
) : MessagingException("Negative SMTP reply: $replyCode $replyText")

/** An RFC 3463 status code such as 5.7.8. */
data class EnhancedStatusCode(val statusClass: Int, val subject: Int, val detail: Int)

private fun parseEnhancedStatusCode(text: String): EnhancedStatusCode? =
    Regex("""^([245])\.(\d{1,3})\.(\d{1,3})\b""").find(text.trim())?.destructured
        ?.let { (c, s, d) -> EnhancedStatusCode(c.toInt(), s.toInt(), d.toInt()) }

/**
 * Sends mail over SMTP with Angus Mail's SMTPTransport: TLS or STARTTLS as the settings say, AUTH
 * PLAIN/LOGIN with the password or XOAUTH2 with a token, one connection per call.
 */
class SmtpTransport(
    private val serverSettings: ServerSettings,
    private val trustedSocketFactory: TrustedSocketFactory,
    private val oauthTokenProvider: OAuth2TokenProvider?,
) {
    /** Connects, says EHLO, secures and authenticates as configured, then quits. */
    fun checkSettings() {
        connected { _, _ -> }
    }

    /** Sends [message] to its To, Cc and Bcc recipients; the Bcc header itself is not transmitted. */
    fun sendMessage(message: Message) {
        val recipients = Message.RecipientType.values().flatMap { message.getRecipients(it).toList() }
            .mapNotNull { it.address?.takeIf { a -> a.isNotBlank() } }
            .distinct()
            .map { InternetAddress(it, false) }
        if (recipients.isEmpty()) throw MessagingException("Message has no recipients")
        val bytes = ByteArrayOutputStream().also { message.writeTo(it) }.toByteArray()
        connected { transport, session ->
            transport.sendMessage(JakartaMessage(session, bytes.inputStream()), recipients.toTypedArray())
        }
    }

    private fun connected(block: (SMTPTransport, Session) -> Unit) {
        val s = serverSettings
        val xoauth2 = s.authenticationType == AuthType.XOAUTH2
        val user = if (xoauth2) s.username.ifBlank { oauthTokenProvider?.getUsernames()?.firstOrNull().orEmpty() } else s.username
        var retried = false
        while (true) {
            val session = Session.getInstance(properties())
            val transport = SMTPTransport(session, URLName("smtp", s.host, s.port, null, user, null))
            try {
                val secret = when (s.authenticationType) {
                    AuthType.PLAIN -> s.password.orEmpty()
                    AuthType.XOAUTH2 -> (oauthTokenProvider ?: throw AuthenticationFailedException("XOAUTH2 needs an OAuth token provider"))
                        .getToken(TOKEN_TIMEOUT_MS)
                    AuthType.NONE -> null
                }
                transport.connect(s.host, s.port, if (secret == null) null else user, secret)
                block(transport, session)
                return
            } catch (e: jakarta.mail.AuthenticationFailedException) {
                if (xoauth2 && !retried) {
                    // The token may have expired since it was handed out: one more try with a fresh one.
                    retried = true
                    oauthTokenProvider?.invalidateToken()
                    continue
                }
                throw translate(e, transport)
            } catch (e: jakarta.mail.MessagingException) {
                throw translate(e, transport)
            } finally {
                runCatching { transport.close() }
            }
        }
    }

    private fun properties() = Properties().apply {
        val s = serverSettings
        put("mail.smtp.connectiontimeout", CONNECT_TIMEOUT_MS.toString())
        put("mail.smtp.timeout", READ_TIMEOUT_MS.toString())
        put("mail.smtp.ssl.enable", (s.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED).toString())
        put("mail.smtp.starttls.enable", (s.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED).toString())
        put("mail.smtp.starttls.required", (s.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED).toString())
        put("mail.smtp.ssl.socketFactory", BoundSslSocketFactory(trustedSocketFactory, s.host, s.port, s.clientCertificateAlias))
        put("mail.smtp.ssl.checkserveridentity", "false")
        // A refused handshake must fail, not be retried on a default socket.
        put("mail.smtp.socketFactory.fallback", "false")
        put("mail.smtp.auth", (s.authenticationType != AuthType.NONE).toString())
        put("mail.smtp.auth.mechanisms", if (s.authenticationType == AuthType.XOAUTH2) "XOAUTH2" else "PLAIN LOGIN")
        put("mail.smtp.auth.xoauth2.disable", "false")
    }

    /** Angus Mail's exceptions as the library's, keeping the server's reply code and text. */
    private fun translate(e: Exception, transport: SMTPTransport): Exception {
        val chain = generateSequence(e as Throwable) { it.cause }.toList()
        chain.filterIsInstance<CertificateChainException>().firstOrNull()?.let {
            return CertificateValidationException(it.message, it.certificateChain.toList(), e)
        }
        val s = serverSettings
        if (s.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED && e.message?.contains("STARTTLS is required") == true) {
            return MissingCapabilityException("STARTTLS")
        }
        if (e is jakarta.mail.AuthenticationFailedException) {
            val usable = if (s.authenticationType == AuthType.XOAUTH2) listOf("XOAUTH2") else listOf("PLAIN", "LOGIN")
            val offered = transport.getExtensionParameter("AUTH")?.uppercase()?.split(' ').orEmpty()
            if (e.message?.contains("No authentication mechanisms supported") == true ||
                (offered.isNotEmpty() && usable.none { it in offered })
            ) {
                return MissingCapabilityException("AUTH ${usable.first()}")
            }
            val reply = reply(transport.lastReturnCode, transport.lastServerResponse ?: e.message.orEmpty())
            return AuthenticationFailedException("SMTP authentication failed: ${reply.replyText}", reply, reply.replyText)
        }
        chain.firstNotNullOfOrNull {
            when (it) {
                is SMTPSendFailedException -> reply(it.returnCode, it.message.orEmpty())
                is SMTPAddressFailedException -> reply(it.returnCode, it.message.orEmpty())
                is SMTPSenderFailedException -> reply(it.returnCode, it.message.orEmpty())
                else -> null
            }
        }?.let { return it }
        return MessagingException(e.message, e)
    }

    /** Strips the reply code from each line of a server reply. */
    private fun reply(code: Int, response: String): NegativeSmtpReplyException {
        val text = response.trim().lines().joinToString(" ") { it.trim().removePrefix("$code").trimStart('-', ' ') }
        return NegativeSmtpReplyException(code, text)
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 30_000L
        const val READ_TIMEOUT_MS = 60_000L
        const val TOKEN_TIMEOUT_MS = 30_000L
    }
}
