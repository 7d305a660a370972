package com.zaldera.mail.engine

import com.fsck.k9.mail.AuthType
import com.fsck.k9.mail.CertificateValidationException
import com.fsck.k9.mail.ConnectionSecurity
import com.fsck.k9.mail.ServerSettings
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import java.io.File
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DesktopEngineTest {
    private val server = GreenMail(ServerSetupTest.IMAPS.dynamicPort())

    @TempDir
    lateinit var dataDir: File

    @BeforeTest
    fun start() {
        server.start()
        server.setUser("user@localhost", "user", "secret")
    }

    @AfterTest
    fun stop() = server.stop()

    @Test
    fun `a self-signed server is refused until its certificate is accepted, also after a restart`() {
        val setup = server.imaps.serverSetup
        val settings = ServerSettings(
            "imap", setup.bindAddress, setup.port, ConnectionSecurity.SSL_TLS_REQUIRED, AuthType.PLAIN,
            "user", "secret", null,
        )
        val engine = DesktopEngine.init(dataDir)

        val refused = assertFailsWith<CertificateValidationException> {
            engine.imapStore(settings, null, "test").getFolders()
        }
        val leaf = refused.certificateChain.first()

        engine.acceptCertificate(setup.bindAddress, setup.port, leaf)
        assertTrue(engine.imapStore(settings, null, "test").getFolders().any { it.name == "INBOX" })

        val restarted = DesktopEngine.init(dataDir)
        assertTrue(restarted.imapStore(settings, null, "test").getFolders().any { it.name == "INBOX" })
        val sha256 = MessageDigest.getInstance("SHA-256").digest(leaf.encoded).joinToString(":") { "%02X".format(it) }
        assertEquals(listOf(Triple(setup.bindAddress, setup.port, sha256)), restarted.acceptedCertificates())
    }
}
