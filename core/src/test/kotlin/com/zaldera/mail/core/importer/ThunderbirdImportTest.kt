package com.zaldera.mail.core.importer

import com.zaldera.mail.core.accounts.JsonAccountRepository
import com.zaldera.mail.core.api.PasswordProblem
import com.zaldera.mail.core.api.SkipReason
import com.zaldera.mail.core.fake.FakeSecretVault
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.ProviderKind
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class ThunderbirdImportTest {

    @Test
    fun `accounts of a Thunderbird profile are found, planned and imported once`() = runBlocking {
        val root = Files.createTempDirectory("thunderbird")
        val profile = Files.createDirectories(root.resolve("x1y2.default-release"))
        Files.writeString(root.resolve("profiles.ini"), """
            [Profile1]
            Name=old
            IsRelative=1
            Path=missing.old

            [Profile0]
            Name=default-release
            IsRelative=1
            Path=x1y2.default-release

            [InstallABC]
            Default=x1y2.default-release
        """.trimIndent())
        Files.writeString(profile.resolve("prefs.js"), """
            // Mozilla User Preferences
            user_pref("mail.accountmanager.accounts", "account1,account2,account3,account4");
            user_pref("mail.account.account1.server", "server1");
            user_pref("mail.account.account1.identities", "id1");
            user_pref("mail.identity.id1.useremail", "ann@example.test");
            user_pref("mail.identity.id1.fullName", "Ann Example");
            user_pref("mail.identity.id1.smtpServer", "smtp1");
            user_pref("mail.server.server1.type", "imap");
            user_pref("mail.server.server1.name", "Work");
            user_pref("mail.server.server1.hostname", "mail.example.test");
            user_pref("mail.server.server1.port", 993);
            user_pref("mail.server.server1.socketType", 3);
            user_pref("mail.server.server1.userName", "ann");
            user_pref("mail.smtpserver.smtp1.hostname", "mail.example.test");
            user_pref("mail.smtpserver.smtp1.port", 587);
            user_pref("mail.smtpserver.smtp1.try_ssl", 2);
            user_pref("mail.account.account2.server", "server2");
            user_pref("mail.account.account2.identities", "id2");
            user_pref("mail.identity.id2.useremail", "ann.home@gmail.com");
            user_pref("mail.server.server2.type", "imap");
            user_pref("mail.server.server2.hostname", "imap.gmail.com");
            user_pref("mail.server.server2.socketType", 3);
            user_pref("mail.server.server2.authMethod", 10);
            user_pref("mail.smtp.defaultserver", "smtp1");
            user_pref("mail.account.account3.server", "server3");
            user_pref("mail.account.account3.identities", "id3");
            user_pref("mail.identity.id3.useremail", "old@pop.test");
            user_pref("mail.server.server3.type", "pop3");
            user_pref("mail.account.account4.server", "server4");
            user_pref("mail.server.server4.type", "none");
        """.trimIndent())
        val accounts = JsonAccountRepository(root.resolve("accounts.json"))
        val importer = RealThunderbirdImporter(accounts, FakeSecretVault(), hasGoogle = { false }, roots = listOf(root))

        val found = importer.findProfiles().single()
        assertEquals("default-release", found.name)
        assertEquals(true, found.isDefault)
        val plan = importer.readProfile(found)
        val (work, gmail) = plan.accounts
        assertEquals("ann@example.test", work.email)
        assertEquals("Ann Example", work.defaultIdentity.name)
        assertEquals(ConnectionSecurity.SSL_TLS to "ann", work.incoming.security to work.incoming.username)
        assertEquals(ConnectionSecurity.STARTTLS to 587, work.outgoing.security to work.outgoing.port)
        // Gmail's OAuth sign-in is not offered here, so it needs an app password.
        assertEquals(ProviderKind.GMAIL to AuthMethod.APP_PASSWORD, gmail.provider to gmail.incoming.auth)
        assertEquals(setOf(gmail.id), plan.needsAppPassword)
        assertEquals(listOf(SkipReason.POP3), plan.skippedAccounts.map { it.reason })

        val result = importer.import(found, plan, includePasswords = true)
        assertEquals(plan.accounts.map { it.id }, result.imported)
        assertEquals(PasswordProblem.NO_SAVED_PASSWORDS, result.passwords?.problem)
        assertEquals(setOf("ann@example.test", "ann.home@gmail.com"), accounts.accounts.value.map { it.email }.toSet())
        assertEquals(listOf(SkipReason.DUPLICATE, SkipReason.DUPLICATE, SkipReason.POP3), importer.readProfile(found).skippedAccounts.map { it.reason })
    }
}
