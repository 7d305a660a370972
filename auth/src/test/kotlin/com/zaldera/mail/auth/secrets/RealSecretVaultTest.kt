package com.zaldera.mail.auth.secrets

import com.zaldera.mail.core.api.VaultState
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.SecretKey
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class RealSecretVaultTest {
    @TempDir
    lateinit var dir: Path

    private val key = SecretKey(AccountId("acc-1"), SecretKey.Kind.IMAP_PASSWORD)

    @Test
    fun `master password vault - set up, locked after restart, wrong password refused, entries read back`(): Unit = runBlocking {
        val file = dir.resolve("secrets.json")
        val noKeychain: () -> SecretStore? = { null }
        val vault = RealSecretVault(file, noKeychain)
        assertEquals(VaultState.NEEDS_SETUP, vault.open())
        vault.setup("correct horse".toCharArray())
        vault.put(key, "imap-s3cret")
        assertFalse(Files.readString(file).contains("imap-s3cret"))

        val reopened = RealSecretVault(file, noKeychain)
        assertEquals(VaultState.NEEDS_MASTER_PASSWORD, reopened.open())
        assertFailsWith<IllegalStateException> { reopened.get(key) }
        assertFalse(reopened.unlock("wrong horse".toCharArray()))
        assertTrue(reopened.unlock("correct horse".toCharArray()))
        assertEquals(VaultState.UNLOCKED, reopened.state.value)
        assertEquals("imap-s3cret", reopened.get(key))
    }

    @Test
    fun `master key kept in the keychain - vault opens without a prompt, lost key is reported`(): Unit = runBlocking {
        val file = dir.resolve("secrets.json")
        val keychain = TestKeychain()
        val vault = RealSecretVault(file, { keychain })
        assertEquals(VaultState.UNLOCKED, vault.open())
        vault.put(key, "imap-s3cret")
        assertNotNull(keychain.get(Vault.MASTER_KEY_NAME))

        val reopened = RealSecretVault(file, { keychain })
        assertEquals(VaultState.UNLOCKED, reopened.open())
        assertEquals("imap-s3cret", reopened.get(key))

        assertEquals(VaultState.KEY_LOST, RealSecretVault(file, { TestKeychain() }).open())
    }
}
