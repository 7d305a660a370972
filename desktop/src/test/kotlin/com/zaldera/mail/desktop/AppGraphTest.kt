package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.ThemeMode
import com.zaldera.mail.core.api.VaultState
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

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
}
