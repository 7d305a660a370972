package com.zaldera.mail.core.accounts

import com.zaldera.mail.core.fake.FakeSecretVault
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountColor
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.Identity
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.SecretKey
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class AccountRepositoryTest {

    private fun account(email: String): Account {
        val id = JsonAccountRepository.newAccountId()
        return Account(
            id, email.substringBefore('@'), email, AccountColor.BLUE, ProviderKind.GENERIC_IMAP,
            ServerConfig(ServerProtocol.IMAP, "imap.example.test", 993, ConnectionSecurity.SSL_TLS, email, AuthMethod.PASSWORD),
            ServerConfig(ServerProtocol.SMTP, "smtp.example.test", 465, ConnectionSecurity.SSL_TLS, email, AuthMethod.PASSWORD),
            listOf(Identity(JsonAccountRepository.newIdentityId(), id, "Ann", email, isDefault = true)),
        )
    }

    @Test
    fun `accounts json keeps adds and order across restarts, and remove wipes the secrets`() = runBlocking {
        val file = Files.createTempDirectory("accounts").resolve("accounts.json")
        val vault = FakeSecretVault()
        val repo = JsonAccountRepository(file, vault)
        val a = account("ann@example.test")
        val b = account("bob@example.test")
        repo.add(a)
        repo.add(b)
        assertFailsWith<IllegalArgumentException> { repo.add(account("ANN@example.test")) }
        repo.reorder(listOf(b.id, a.id))
        vault.put(SecretKey(a.id, SecretKey.Kind.IMAP_PASSWORD), "secret-a")
        vault.put(SecretKey(b.id, SecretKey.Kind.IMAP_PASSWORD), "secret-b")

        val reopened = JsonAccountRepository(file, vault)
        assertEquals(listOf("bob@example.test", "ann@example.test"), reopened.accounts.value.map { it.email })
        assertEquals(a.identities, reopened.account(a.id)!!.identities)

        reopened.remove(b.id)
        assertEquals(listOf(a.id), JsonAccountRepository(file).accounts.value.map { it.id })
        assertEquals(0, reopened.accounts.value.single().order)
        assertNull(vault.get(SecretKey(b.id, SecretKey.Kind.IMAP_PASSWORD)))
        assertEquals("secret-a", vault.get(SecretKey(AccountId(a.id.value), SecretKey.Kind.IMAP_PASSWORD)))
    }
}
