package com.zaldera.mail.core.accounts.transfer

import com.zaldera.mail.core.accounts.JsonAccountRepository
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountColor
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.Identity
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol
import java.net.InetAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class AccountTransferTest {

    private val account: Account = JsonAccountRepository.newAccountId().let { id ->
        Account(
            id, "Work", "ann@example.test", AccountColor.TEAL, ProviderKind.GENERIC_IMAP,
            ServerConfig(ServerProtocol.IMAP, "imap.example.test", 993, ConnectionSecurity.SSL_TLS, "ann@example.test", AuthMethod.PASSWORD),
            ServerConfig(ServerProtocol.SMTP, "smtp.example.test", 587, ConnectionSecurity.STARTTLS, "ann@example.test", AuthMethod.PASSWORD),
            listOf(Identity(JsonAccountRepository.newIdentityId(), id, "Ann", "ann@example.test", signatureHtml = "<p>Ann</p>", isDefault = true)),
        )
    }

    private fun bundle(withPasswords: Boolean) = AccountBundle.of(
        listOf(account), from = "PC-1", app = "1B Mail", created = "2026-01-01",
        secret = if (withPasswords) { _, protocol -> "pw-$protocol" } else null,
    )

    @Test
    fun `a 1bmail file round-trips with and without a passphrase, and a wrong one is refused`() {
        val secret = bundle(withPasswords = true)
        val file = ExportFile.write(secret, "correct horse".toCharArray(), iterations = 100_000)
        assertTrue(ExportFile.needsPassphrase(file))
        val back = ExportFile.read(file, "correct horse".toCharArray())
        assertEquals("pw-IMAP", back.accounts.single().imapPassword)
        val restored = back.accounts.single().toAccount(JsonAccountRepository.newAccountId(), JsonAccountRepository::newIdentityId, 0)
        assertEquals(account.incoming, restored.incoming)
        assertEquals("<p>Ann</p>", restored.defaultIdentity.signatureHtml)

        assertFailsWith<ExportFile.WrongPassphraseException> { ExportFile.read(file, "wrong".toCharArray()) }
        assertFailsWith<ExportFile.PassphraseRequiredException> { ExportFile.read(file, null) }
        // Passwords never leave in clear.
        assertFailsWith<IllegalArgumentException> { ExportFile.write(secret, null) }

        val plain = ExportFile.write(bundle(withPasswords = false), null)
        assertFalse(ExportFile.needsPassphrase(plain))
        assertEquals("imap.example.test", ExportFile.read(plain, null).accounts.single().incoming.host)
    }

    @Test
    fun `the phone receives the bundle on the local network, a wrong token gets nothing`() = runBlocking {
        val loopback = InetAddress.getLoopbackAddress().hostAddress
        val server = TransferServer("PC-1", 1, hosts = listOf(loopback))
        var shownCode = ""
        val serving = async { server.serve { request -> shownCode = request.code; bundle(withPasswords = true) } }

        val forged = server.invite.copy(token = ByteArray(16) { 7 })
        val refused = assertFailsWith<TransferException> { TransferClient("Phone", "1B Mail").receive(forged) }
        assertEquals(TransferException.Kind.PROTOCOL, refused.kind)

        var phoneCode = ""
        val received = withTimeout(20_000) {
            TransferClient("Phone", "1B Mail").receive(TransferInvite.parse(server.invite.encode())!!) { p ->
                if (p is TransferClient.Progress.WaitingForApproval) phoneCode = p.code
            }
        }
        assertEquals("pw-SMTP", received.accounts.single().smtpPassword)
        assertEquals(1, serving.await())
        assertEquals(shownCode, phoneCode)
    }
}
