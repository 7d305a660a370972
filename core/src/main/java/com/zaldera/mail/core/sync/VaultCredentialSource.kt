package com.zaldera.mail.core.sync

import com.fsck.k9.mail.oauth.OAuth2TokenProvider
import com.zaldera.mail.core.api.AuthService
import com.zaldera.mail.core.api.SecretVault
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.SecretKey

/** Credential source backed by the secret vault and the OAuth service. */
class VaultCredentialSource(
    private val vault: SecretVault,
    private val auth: AuthService,
    /**
     * Optional per-account [OAuth2TokenProvider] factory handed to the engine.
     * Null means no engine token provider is offered.
     */
    private val tokenProviders: ((Account) -> OAuth2TokenProvider?)? = null,
) : CredentialSource {
    /**
     * Null when no factory was supplied or the factory returns null for this account.
     */
    override fun engineTokenProvider(account: Account): OAuth2TokenProvider? = tokenProviders?.invoke(account)

    override suspend fun password(account: Account, smtp: Boolean): String? {
        // For SMTP a stored SMTP password wins; without one the IMAP password is reused. IMAP
        // lookups never read the SMTP entry. Null when nothing is stored.
        if (smtp) vault.get(SecretKey(account.id, SecretKey.Kind.SMTP_PASSWORD))?.let { return it }
        return vault.get(SecretKey(account.id, SecretKey.Kind.IMAP_PASSWORD))
    }

    override suspend fun oauthToken(account: Account): String? = auth.accessToken(account.id)

    /** Evicts the cached OAuth token of the account. */
    override fun invalidateOAuth(account: Account) {
        auth.invalidate(account.id)
    }
}
