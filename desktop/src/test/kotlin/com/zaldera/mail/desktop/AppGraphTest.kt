package com.zaldera.mail.desktop

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import com.zaldera.mail.core.api.ThemeMode
import com.zaldera.mail.core.api.VaultState
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.SecretKey
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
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
