/*
 * Simulates OAuth sign-in. authorize publishes a pending authorization URL for as long as its
 * delay runs, then returns a grant whose tokens never expire. store keeps grants per account, and
 * accessToken reads them back with a fixed fallback value. signOut drops the stored grant.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AuthEvent
import com.zaldera.mail.core.api.AuthService
import com.zaldera.mail.core.api.OAuthGrant
import com.zaldera.mail.core.api.OAuthProviderId
import com.zaldera.mail.core.model.AccountId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** In-memory AuthService. */
class FakeAuthService(
    private val delayMs: Long = 1_200,
) : AuthService {
    // Google is offered only when the onebmail.fakeGoogle system property is "true".
    override val providers: List<OAuthProviderId> = listOf(OAuthProviderId.MICROSOFT) +
        if (System.getProperty("onebmail.fakeGoogle") == "true") listOf(OAuthProviderId.GOOGLE)
        else emptyList()

    /**
     * Holds one grant per account; storing again for the same account replaces the earlier grant.
     */
    private val tokens = mutableMapOf<AccountId, OAuthGrant>()
    private var pending: String? = null
    /**
     * extraBufferCapacity lets up to four events be buffered for slow collectors before emitters
     * have to suspend.
     */
    private val eventFlow = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 4)
    override val events: SharedFlow<AuthEvent> = eventFlow.asSharedFlow()

    override suspend fun authorize(provider: OAuthProviderId, loginHint: String?): OAuthGrant {
        // A null hint yields an empty login_hint parameter.
        pending = "https://login.example.invalid/authorize?login_hint=${loginHint ?: ""}"
        try {
            delay(delayMs)
            return OAuthGrant(
                provider = provider,
                accountHint = loginHint ?: "demo.user@mail.example",
                accessToken = "fake-access",
                refreshToken = "fake-refresh",
                accessTokenExpiresAt = Long.MAX_VALUE,
                grantedScopes = listOf("IMAP.AccessAsUser.All", "SMTP.Send", "offline_access"),
            )
        } finally {
            // Runs on normal return and on cancellation alike, so pendingAuthorizationUrl returns
            // null once authorize has left.
            pending = null
        }
    }

    override fun pendingAuthorizationUrl(): String? = pending
    override suspend fun store(accountId: AccountId, grant: OAuthGrant) { tokens[accountId] = grant }
    /**
     * With no stored grant, such as after signOut, this returns the same token string a fresh
     * grant carries.
     */
    override suspend fun accessToken(accountId: AccountId): String =
        tokens[accountId]?.accessToken ?: "fake-access"
    override fun invalidate(accountId: AccountId) {}
    override suspend fun signOut(accountId: AccountId) { tokens.remove(accountId) }
}
