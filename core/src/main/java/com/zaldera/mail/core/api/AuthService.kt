package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId

import kotlinx.coroutines.flow.SharedFlow

/**
 * Sign-in has two steps: authorize returns an [OAuthGrant], then store binds it to an account id.
 * invalidate does not suspend, so non-coroutine code can call it.
 */
interface AuthService {
    /** OAuth providers the user can currently sign in to. */
    val providers: List<OAuthProviderId>

    /** Launches the OAuth web flow for [provider]. */
    suspend fun authorize(provider: OAuthProviderId, loginHint: String?): OAuthGrant

    /** The URL of the pending authorization, or null. */
    fun pendingAuthorizationUrl(): String?

    /** Stores auth material [grant] for [accountId]. */
    suspend fun store(accountId: AccountId, grant: OAuthGrant)

    /** Access token for the account. May refresh. */
    suspend fun accessToken(accountId: AccountId): String?

    /** Drops cached tokens for the account. */
    fun invalidate(accountId: AccountId)

    /** Signs out the account. */
    suspend fun signOut(accountId: AccountId)

    /** Auth events needing user action for an account. */
    val events: SharedFlow<AuthEvent>
}
