package com.zaldera.mail.core.accounts

import com.fsck.k9.mail.AuthenticationFailedException
import com.fsck.k9.mail.transport.smtp.NegativeSmtpReplyException
import com.zaldera.mail.core.api.AuthFailureReason
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol
import java.io.IOException
import java.net.UnknownHostException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class ConnectionErrorsTest {

    private fun server(host: String, auth: AuthMethod = AuthMethod.APP_PASSWORD) =
        ServerConfig(ServerProtocol.IMAP, host, 993, ConnectionSecurity.SSL_TLS, "ann@gmail.com", auth)

    @Test
    fun `a failed login becomes a reason with the provider's help link`() {
        val gmail = ConnectionErrors.classify(
            IOException("login", AuthenticationFailedException("AUTHENTICATE failed", messageFromServer = "[ALERT] Application-specific password required")),
            server("imap.gmail.com"),
        )
        assertIs<MailError.Authentication>(gmail)
        assertEquals(AuthFailureReason.APP_PASSWORD_REQUIRED, gmail.reason)
        assertEquals(AppPasswords.GOOGLE_APP_PASSWORDS_URL, gmail.helpUrl)

        // A plain password refusal at Microsoft means the account has to sign in with OAuth.
        val outlook = ConnectionErrors.classify(
            NegativeSmtpReplyException(535, "5.7.3 Authentication unsuccessful"),
            server("outlook.office365.com", AuthMethod.PASSWORD),
        )
        assertEquals(AuthFailureReason.OAUTH_REQUIRED, (outlook as MailError.Authentication).reason)

        val unknownHost = ConnectionErrors.classify(UnknownHostException("imap.nowhere.test"), server("imap.nowhere.test"))
        assertIs<MailError.Network>(unknownHost)
    }

    @Test
    fun `app passwords lose every space, other passwords stay as typed`() {
        val typed = "abcd efgh\u00A0ijkl\u200Bmnop "
        assertEquals("abcdefghijklmnop", AppPasswords.clean(typed, AuthMethod.APP_PASSWORD))
        assertEquals(typed, AppPasswords.clean(typed, AuthMethod.PASSWORD))
        assertEquals(AppPasswords.GoogleFormat.OK, AppPasswords.googleFormat(typed))
        assertEquals(AppPasswords.GoogleFormat.WRONG, AppPasswords.googleFormat("abcd efgh 1234"))
    }
}
