package com.zaldera.mail.desktop

import com.icegreen.greenmail.store.MailFolder
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.ThemeMode
import com.zaldera.mail.core.api.VaultState
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.SecretKey
import com.zaldera.mail.core.rules.MailRule
import com.zaldera.mail.core.rules.RuleAction
import com.zaldera.mail.core.rules.RuleActionType
import com.zaldera.mail.core.rules.RuleCondition
import com.zaldera.mail.core.rules.RuleField
import com.zaldera.mail.core.rules.RuleOp
import com.zaldera.mail.core.rules.RuleRunner
import com.zaldera.mail.core.rules.StoreRuleData
import com.zaldera.mail.core.sync.ImapMailSync
import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage
import java.nio.file.Files
import java.util.Date
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class AppGraphTest {

    @Test
    fun `the real graph composes on a temporary data dir and closes in order`() = runBlocking {
        val root = Files.createTempDirectory("onebmail-graph")
        val keychain = root.resolve("keychain.properties")
        fun open() = AppGraph.real(
            dataDir = root.resolve("data"),
            configDir = root.resolve("config"),
            startSyncAutomatically = false,
            keychain = { FileTestKeychain(keychain) },
        )
        val account = localAccount("alice@localhost", freePort(), freePort())

        val runtime = open()
        val services = runtime.services
        assertSame<Any?>(runtime.sqlite, services.search)
        assertSame<Any?>(runtime.sender, services.sender)
        assertIs<VaultGatedSync>(services.sync)
        assertIs<IntegratedAccounts>(services.accounts)
        assertEquals(VaultState.UNLOCKED, runtime.vault!!.open())
        services.accounts.add(account)
        services.settings.update { it.copy(theme = ThemeMode.DARK) }
        assertTrue(runtime.closeWithin(5_000))

        // Settings were flushed before the store closed; the data opens again as it was left.
        assertTrue(Files.readString(root.resolve("config/settings.json")).contains("DARK"))
        val again = open()
        assertEquals(listOf(account.id), again.services.accounts.accounts.value.map { it.id })
        assertEquals(ThemeMode.DARK, again.services.settings.values.value.theme)
        assertTrue(again.closeWithin(5_000))
    }

    @Test
    fun `a saved rule moves, on the server, the mail already there on catch-up and new mail as it comes`() = runBlocking {
        val mail = GreenMail(arrayOf(ServerSetup(0, "127.0.0.1", "smtp"), ServerSetup(0, "127.0.0.1", "imap")))
        mail.start()
        try {
            val alice = mail.setUser("alice@localhost", "alice", "secret")
            val shop = mail.managers.imapHostManager.createMailbox(alice, "Shop")
            val inbox = mail.managers.imapHostManager.getInbox(alice)
            fun deliver(from: String, subject: String) = alice.deliver(
                MimeMessage(Session.getInstance(Properties())).apply {
                    setFrom(from)
                    setRecipients(jakarta.mail.Message.RecipientType.TO, "alice@localhost")
                    setSubject(subject)
                    sentDate = Date()
                    setText("Hello")
                    saveChanges()
                },
            )
            fun subjects(folder: MailFolder) = folder.nonDeletedMessages.map { it.mimeMessage.subject }.toSet()
            suspend fun until(what: () -> Boolean) = withTimeout(30_000) { while (!what()) delay(100) }
            deliver("deals@shop.test", "Earlier deals")
            deliver("bob@localhost", "Lunch?")

            val root = Files.createTempDirectory("onebmail-rules")
            val data = root.resolve("data")
            val config = root.resolve("config")
            val runtime = AppGraph.real(
                dataDir = data, configDir = config, startSyncAutomatically = false,
                keychain = { FileTestKeychain(root.resolve("keychain.properties")) },
            )
            val services = runtime.services
            val account = localAccount("alice@localhost", mail.imap.port, mail.smtp.port)
            runtime.vault!!.open()
            services.vault.put(SecretKey(account.id, SecretKey.Kind.IMAP_PASSWORD), "secret")
            services.accounts.add(account)
            services.sync.start()
            withTimeout(30_000) { services.sync.status.first { it[account.id] is AccountSyncStatus.Idle } }

            // The graph's own pieces, joined as AppGraph.real joins them; only the licence is granted here.
            val accounts = services.accounts as IntegratedAccounts
            val sync = accounts.sync as ImapMailSync
            val store = runtime.sqlite!!
            val rules = RuleRunner(
                data = StoreRuleData(accounts, store, sync, sync, store),
                ops = services.operations,
                snooze = services.pro!!.snooze,
                persistFile = config.resolve("rules.json").toFile(),
                stateFile = data.resolve("pro/rules-state.json").toFile(),
                isPro = { true },
            )
            val mailRules = MailRules(services, SilentNotifier, advanced = rules, openMessage = {})
            mailRules.start(this)
            try {
                rules.save(
                    MailRule(
                        id = "", name = "Shop mail",
                        conditions = listOf(RuleCondition(RuleField.FROM, RuleOp.CONTAINS, "shop.test")),
                        actions = listOf(RuleAction(RuleActionType.MOVE, folder = "Shop")),
                    ),
                )
                // The catch-up covers the mail that came while no rule ran (up to a week back).
                rules.catchUp()
                until { subjects(shop) == setOf("Earlier deals") && subjects(inbox) == setOf("Lunch?") }

                deliver("deals@shop.test", "Today's deals")
                services.sync.syncNow(account.id)
                until { subjects(shop) == setOf("Earlier deals", "Today's deals") && subjects(inbox) == setOf("Lunch?") }
            } finally {
                mailRules.stop()
                assertTrue(runtime.closeWithin(10_000))
            }
        } finally {
            mail.stop()
        }
    }

    @Test
    fun `removing one of two synced accounts drops its folders and mail from the store`() = runBlocking {
        val mail = GreenMail(arrayOf(ServerSetup(0, "127.0.0.1", "smtp"), ServerSetup(0, "127.0.0.1", "imap")))
        mail.start()
        try {
            val root = Files.createTempDirectory("onebmail-remove")
            val runtime = AppGraph.real(
                dataDir = root.resolve("data"), configDir = root.resolve("config"),
                startSyncAutomatically = false, keychain = { FileTestKeychain(root.resolve("keychain.properties")) },
            )
            val services = runtime.services
            runtime.vault!!.open()
            val accounts = listOf("alice@localhost", "bob@localhost").map { email ->
                mail.setUser(email, email.substringBefore('@'), "secret")
                GreenMailUtil.sendTextEmail(email, "carol@localhost", "For $email", "Hello", mail.smtp.serverSetup)
                localAccount(email, mail.imap.port, mail.smtp.port).also { a ->
                    services.vault.put(SecretKey(a.id, SecretKey.Kind.IMAP_PASSWORD), "secret")
                    services.accounts.add(a)
                }
            }
            val (alice, bob) = accounts.map { it.id }
            val inboxes = services.store.conversations(ConversationQuery(MailboxSelector.Unified()), 50)
            services.sync.start()
            withTimeout(30_000) { inboxes.first { rows -> rows.map { it.accountId }.toSet() == setOf(alice, bob) } }

            services.accounts.remove(alice)

            // All Inboxes and the folder list keep only bob's.
            assertEquals(listOf("For bob@localhost"), inboxes.first().map { it.subject })
            assertEquals(setOf(bob), services.store.folders().first().map { it.accountId }.toSet())
            assertTrue(runtime.closeWithin(10_000))
        } finally {
            mail.stop()
        }
    }
}
