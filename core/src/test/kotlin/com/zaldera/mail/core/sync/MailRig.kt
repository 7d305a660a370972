package com.zaldera.mail.core.sync

import com.icegreen.greenmail.store.MailFolder
import com.icegreen.greenmail.user.GreenMailUser
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.LatePolicy
import com.zaldera.mail.core.classify.InMemorySenderRuleStore
import com.zaldera.mail.core.classify.RuleInboxClassifier
import com.zaldera.mail.core.fake.FakeAccountRepository
import com.zaldera.mail.core.fake.FakeCorrespondentLookup
import com.zaldera.mail.core.fake.FakeMailStore
import com.zaldera.mail.core.fake.FakeOperationJournal
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountColor
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.Identity
import com.zaldera.mail.core.model.IdentityId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol
import com.zaldera.mail.core.ops.ImapOperationQueue
import com.zaldera.mail.core.pro.DeviceIdentity
import com.zaldera.mail.core.send.ImapMailSender
import com.zaldera.mail.core.send.QuoteLabels
import com.zaldera.mail.core.thread.JwzThreadIndex
import com.zaldera.mail.engine.DesktopEngine
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import java.time.Duration
import java.util.Properties
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * One mail server (GreenMail: SMTP + IMAP in this process, on free local ports) with the users
 * alice (the account) and bob, and the core's sync, operations queue and sender joined the way
 * AppGraph joins them, over the in-memory FakeMailStore.
 */
class MailRig(password: String = PASSWORD, startServer: Boolean = true) : AutoCloseable {
    val dir: Path = Files.createTempDirectory("onebmail-rig")
    // Started here, the server binds free ports itself (port 0); one the test starts later needs
    // its ports taken beforehand.
    private val setups = arrayOf(
        ServerSetup(if (startServer) 0 else freePort(), "127.0.0.1", "smtp"),
        ServerSetup(if (startServer) 0 else freePort(), "127.0.0.1", "imap"),
    )
    val mail = GreenMail(setups).also { if (startServer) it.start() }
    private val smtpPort = if (startServer) mail.smtp.port else setups[0].port
    private val imapPort = if (startServer) mail.imap.port else setups[1].port
    val alice: GreenMailUser = mail.setUser(ALICE, "alice", PASSWORD)
    val bob: GreenMailUser = mail.setUser(BOB, "bob", PASSWORD)

    val clock: Clock = Clock.systemUTC()
    val accountId = AccountId("acc-alice")
    val account = Account(
        accountId, "Alice", ALICE, AccountColor.BLUE, ProviderKind.GENERIC_IMAP,
        ServerConfig(ServerProtocol.IMAP, "127.0.0.1", imapPort, ConnectionSecurity.NONE, "alice", AuthMethod.PASSWORD),
        ServerConfig(ServerProtocol.SMTP, "127.0.0.1", smtpPort, ConnectionSecurity.NONE, "alice", AuthMethod.PASSWORD),
        listOf(Identity(IdentityId("id-alice"), accountId, "Alice", ALICE, isDefault = true)),
    )
    val credentials = object : CredentialSource {
        override suspend fun password(account: Account, smtp: Boolean): String = password
        override suspend fun oauthToken(account: Account): String? = null
        override fun invalidateOAuth(account: Account) {}
    }

    val store = FakeMailStore()
    val accounts = FakeAccountRepository(listOf(account))
    val classifier = runBlocking { RuleInboxClassifier.create(InMemorySenderRuleStore()) }
    val engine: DesktopEngine = DesktopEngine.init(dir.resolve("engine").toFile())
    val config = SyncConfig(backoffInitial = Duration.ofMillis(200), backoffMax = Duration.ofSeconds(1), pollInterval = Duration.ofSeconds(3))
    val sync = ImapMailSync(
        accounts = accounts,
        mailStore = store,
        writer = store,
        threadIndex = JwzThreadIndex(),
        classifier = classifier,
        credentials = credentials,
        engine = engine,
        config = config,
        network = FixedNetworkMonitor(true),
        clock = clock,
        correspondents = FakeCorrespondentLookup(store),
    )
    val journal = FakeOperationJournal()
    val queue = queue()
    val device = DeviceIdentity("device-1", "Test desk")
    val sender = ImapMailSender(
        accounts = accounts,
        mailStore = store,
        writer = store,
        resolver = sync,
        imap = sync,
        engine = engine,
        credentials = credentials,
        draftStoreDir = dir.resolve("drafts").toFile(),
        clock = clock,
        serverDraftDelay = Duration.ofMillis(200),
        quoteLabels = { QuoteLabels() },
        deviceId = device,
        lateness = { LatePolicy.ASK to Duration.ofHours(1) },
    )

    /** An operations queue over the rig's store, sync and journal, as AppGraph builds it. */
    fun queue(): ImapOperationQueue = ImapOperationQueue(store, store, sync, classifier, journal, clock)

    /** Puts a message into alice's INBOX on the server. */
    fun deliver(
        from: String,
        subject: String,
        text: String,
        headers: Map<String, String> = emptyMap(),
        attachment: Pair<String, ByteArray>? = null,
    ): MimeMessage {
        val m = MimeMessage(Session.getInstance(Properties()))
        m.setFrom(InternetAddress(from))
        m.setRecipients(jakarta.mail.Message.RecipientType.TO, ALICE)
        m.subject = subject
        m.sentDate = java.util.Date.from(clock.instant())
        if (attachment == null) {
            m.setText(text, "UTF-8")
        } else {
            val body = MimeBodyPart().apply { setText(text, "UTF-8") }
            val file = MimeBodyPart().apply {
                setContent(attachment.second, "application/octet-stream")
                fileName = attachment.first
                disposition = "attachment"
            }
            m.setContent(MimeMultipart(body, file))
        }
        headers.forEach { (k, v) -> m.setHeader(k, v) }
        m.saveChanges()
        headers["Message-ID"]?.let { m.setHeader("Message-ID", it) }
        alice.deliver(m)
        return m
    }

    /** alice's mailbox [name] on the server. */
    fun folder(name: String): MailFolder = mail.managers.imapHostManager.getFolder(alice, name)
        ?: error("no folder $name on the server")

    fun createFolder(name: String): MailFolder = mail.managers.imapHostManager.createMailbox(alice, name)

    suspend fun awaitIdle() {
        withTimeout(20_000) { sync.status.first { it[accountId] is AccountSyncStatus.Idle } }
    }

    /** The stored messages of the folder with [role]. */
    suspend fun stored(role: FolderRole): List<MessageSummary> {
        val folder = store.folders(accountId).first().firstOrNull { it.role == role } ?: return emptyList()
        return store.state.value.messages.values.filter { it.folderId == folder.id }
    }

    override fun close() {
        runBlocking {
            runCatching { sender.close() }
            runCatching { queue.close() }
            runCatching { sync.stop() }
        }
        mail.stop()
        dir.toFile().deleteRecursively()
    }

    companion object {
        const val ALICE = "alice@localhost"
        const val BOB = "bob@localhost"
        const val PASSWORD = "secret"

        fun freePort(): Int = ServerSocket(0).use { it.localPort }

        /** Polls [check] until it holds, failing after [timeoutMs]. */
        suspend fun eventually(what: String, timeoutMs: Long = 20_000, check: suspend () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!check()) {
                if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
                delay(100)
            }
        }
    }
}

/** Runs [block] against a fresh [MailRig], closing it afterwards. */
fun rig(password: String = MailRig.PASSWORD, startServer: Boolean = true, block: suspend MailRig.() -> Unit) =
    MailRig(password, startServer).use { runBlocking { it.block() } }
