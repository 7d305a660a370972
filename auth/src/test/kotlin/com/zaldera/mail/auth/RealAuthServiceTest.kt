package com.zaldera.mail.auth

import com.zaldera.mail.auth.secrets.RealSecretVault
import com.zaldera.mail.auth.secrets.TestKeychain
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.OAuthProviderId
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.SecretKey
import com.zaldera.mail.stubs.oauth.OAuthStandIn
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** Sign-in against the OAuth stand-in, pointed at through the -Donebmail.oauth.* settings. */
class RealAuthServiceTest {
    @TempDir
    lateinit var dir: Path

    // Access tokens live 30 s: inside TokenSet's 60-s margin, so the next use refreshes them.
    private val standIn = OAuthStandIn(expiresInSeconds = 30).start()
    private val settings = standIn.settings().onEach { (k, v) -> System.setProperty(k, v) }

    @AfterTest
    fun stop() {
        settings.keys.forEach(System::clearProperty)
        standIn.close()
    }

    /** The user's browser: follows the authorize redirect back to the app's loopback port. */
    private fun browser(tamper: (String) -> String = { it }): (URI) -> Unit = { uri ->
        val authorize = uri.toURL().openConnection() as HttpURLConnection
        authorize.instanceFollowRedirects = false
        val back = tamper(authorize.getHeaderField("Location"))
        (URI(back).toURL().openConnection() as HttpURLConnection).responseCode
    }

    private fun service(vault: RealSecretVault, tamper: (String) -> String = { it }) =
        RealAuthService(vault, OAuthConfig.load(), LoopbackOAuthAuthorizer(browse = browser(tamper)))

    private fun vault() = RealSecretVault(dir.resolve("secrets.json"), { TestKeychain() })
        .also { runBlocking { it.open() } }

    @Test
    fun `sign-in with PKCE through the loopback redirect, a forged state is refused`(): Unit = runBlocking {
        val auth = service(vault())
        assertTrue(OAuthProviderId.MICROSOFT in auth.providers)
        val grant = auth.authorize(OAuthProviderId.MICROSOFT, "ana@example.test")
        assertEquals("ana@example.test", grant.email)
        assertNotNull(grant.refreshToken)
        assertNull(auth.pendingAuthorizationUrl())

        val forged = service(vault()) { it.replace(Regex("state=[^&]*"), "state=forged") }
        val e = assertFailsWith<MailException> { forged.authorize(OAuthProviderId.MICROSOFT, null) }
        assertTrue((e.error as MailError.Authentication).detail.contains("state"))
    }

    @Test
    fun `access token refreshed before expiry, rotated refresh token kept, sign-out forgets it`(): Unit = runBlocking {
        val vault = vault()
        val auth = service(vault)
        val id = AccountId("acc-1")
        val grant = auth.authorize(OAuthProviderId.MICROSOFT, "ana@example.test")
        auth.store(id, grant)

        assertNotEquals(grant.accessToken, auth.accessToken(id))
        val record = vault.get(SecretKey(id, SecretKey.Kind.OAUTH_REFRESH_TOKEN))!!
        assertTrue(grant.refreshToken!! !in record)
        // The stand-in takes only the newest refresh token: a fresh service refreshes from the vault.
        assertNotNull(service(vault).accessToken(id))
        assertEquals("ana@example.test", auth.accountEmail(id))

        auth.signOut(id)
        assertNull(vault.get(SecretKey(id, SecretKey.Kind.OAUTH_REFRESH_TOKEN)))
        assertFailsWith<MailException> { auth.accessToken(id) }
    }
}
