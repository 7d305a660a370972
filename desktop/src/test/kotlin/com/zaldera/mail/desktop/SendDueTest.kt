package com.zaldera.mail.desktop

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.SecretKey
import com.zaldera.mail.core.send.ImapMailSender
import java.nio.file.Files
import java.time.Clock
import java.time.Duration
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SendDueTest {

    @Test
    fun `--send-due sends a due scheduled message through the mail server and exits`() = runBlocking {
        val mail = GreenMail(arrayOf(ServerSetup(0, "127.0.0.1", "smtp"), ServerSetup(0, "127.0.0.1", "imap")))
        mail.start()
        try {
            val alice = mail.setUser("alice@localhost", "alice", "secret")
            val bob = mail.setUser("bob@localhost", "bob", "secret")
            val drafts = mail.managers.imapHostManager.createMailbox(alice, "Drafts")
            val root = Files.createTempDirectory("onebmail-send-due")
            val data = root.resolve("data")
            val config = root.resolve("config")
            val keychain = root.resolve("keychain.properties")
            val account = localAccount("alice@localhost", mail.imap.port, mail.smtp.port)

            // The app runs ten minutes behind and schedules a message two minutes ahead of its
            // clock: by the real clock it is due, and this app is closed before its time comes.
            val behind = Clock.offset(Clock.systemDefaultZone(), Duration.ofMinutes(-10))
            val runtime = AppGraph.real(
                dataDir = data, configDir = config, clock = behind,
                startSyncAutomatically = false, keychain = { FileTestKeychain(keychain) },
            )
            val services = runtime.services
            runtime.vault!!.open()
            services.vault.put(SecretKey(account.id, SecretKey.Kind.IMAP_PASSWORD), "secret")
            services.vault.put(SecretKey(account.id, SecretKey.Kind.SMTP_PASSWORD), "secret")
            services.accounts.add(account)
            services.sync.start()
            withTimeout(30_000) { services.sync.status.first { it[account.id] is AccountSyncStatus.Idle } }
            val sender = runtime.sender!!
            val draft = sender.prepare(ComposeMode.NEW, null, account.id)!!
                .copy(to = listOf(Address("bob@localhost")), subject = "Sent while closed", bodyHtml = "<p>Hello</p>")
            sender.schedule(draft, behind.instant().plus(Duration.ofMinutes(2)), ZoneId.of("UTC"))
            withTimeout(30_000) {
                while (drafts.messages.none { it.mimeMessage.getHeader(ImapMailSender.SEND_AT) != null }) delay(100)
            }
            assertTrue(runtime.closeWithin(10_000))

            val java = ProcessHandle.current().info().command().get()
            val process = ProcessBuilder(
                java, "-cp", System.getProperty("java.class.path"),
                "-Donebmail.testKeychain=$keychain", "com.zaldera.mail.desktop.MainKt", "--send-due",
            ).apply {
                environment()["ONEBMAIL_DATA_DIR"] = data.toString()
                environment()["ONEBMAIL_CONFIG_DIR"] = config.toString()
                redirectErrorStream(true)
                redirectOutput(root.resolve("send-due.log").toFile())
            }.start()
            assertTrue(process.waitFor(120, TimeUnit.SECONDS), "--send-due still running")
            assertEquals(0, process.exitValue())
            val inbox = mail.managers.imapHostManager.getInbox(bob).messages
            assertTrue(inbox.any { it.mimeMessage.subject == "Sent while closed" }, Files.readString(root.resolve("send-due.log")))
        } finally {
            mail.stop()
        }
    }
}
