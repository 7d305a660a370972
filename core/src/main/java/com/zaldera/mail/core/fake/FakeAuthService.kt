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

/**
 * In-memory [AuthService]: returns a fixed [OAuthGrant] after a short delay, with no UI
 * and no network. Honors cancellation (a cancelled `delay` throws).
 *
 * The provider list is composed of two independent system-property toggles:
 * `-Donebmail.fakeMicrosoft=false` removes Microsoft (present by default) and
 * `-Donebmail.fakeGoogle=true` adds Google (absent by default).
 */
internal class FakeAuthService(
    private val delayMs: Long = 1_200,
) : AuthService {

    override val providers: List<OAuthProviderId> =
        buildList {
            // Only the exact string "false" removes Microsoft; an unset property or any other
            // value, even "FALSE", keeps it.
            if (System.getProperty("onebmail.fakeMicrosoft") != "false") {
                add(OAuthProviderId.MICROSOFT)
            }
            // Google needs the exact string "true".
            if (System.getProperty("onebmail.fakeGoogle") == "true") add(OAuthProviderId.GOOGLE)
        }

    private val tokens = mutableMapOf<AccountId, OAuthGrant>()

    /**
     * No replay, so late collectors miss earlier events; up to four events can buffer for slow
     * collectors.
     */
    private val eventFlow = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 4)
    override val events: SharedFlow<AuthEvent> = eventFlow.asSharedFlow()

    override suspend fun authorize(provider: OAuthProviderId, loginHint: String?): OAuthGrant {
        // The fake never opens a browser, so just record the URL.
        pending = "https://login.example.invalid/authorize?login_hint=${loginHint.orEmpty()}"
        try {
            delay(delayMs) // pending is set for the whole authorize call
            return OAuthGrant(
                provider = provider,
                email = loginHint ?: "alex.doe@company.example",
                accessToken = "fake-access",
                refreshToken = "fake-refresh",
                expiresAtEpochSeconds = Long.MAX_VALUE,
                scopes = listOf("IMAP.AccessAsUser.All", "SMTP.Send", "offline_access"),
            )
        } finally {
            pending = null // cleared however authorize ends (success, cancel, or failure)
        }
    }

    /**
     * Shared by overlapping authorize calls; the first one to finish clears it while the others
     * are still waiting.
     */
    private var pending: String? = null

    override fun pendingAuthorizationUrl(): String? = pending

    override suspend fun store(accountId: AccountId, grant: OAuthGrant) {
        tokens[accountId] = grant
    }

    /**
     * Never null: an account with no stored grant, including one signed out, still gets the fixed
     * token.
     */
    override suspend fun accessToken(accountId: AccountId): String? =
        tokens[accountId]?.accessToken ?: "fake-access"

    override fun invalidate(accountId: AccountId) {
        // The fake has no token cache to invalidate.
    }

    override suspend fun signOut(accountId: AccountId) {
        tokens.remove(accountId)
    }
}
