package com.zaldera.mail.ui.common

import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.OAuthProviderId
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ProviderKind

/** Google sign-in for an existing account: re-authorising it, or moving it off an app password. */
object GoogleSignIn {

    sealed interface Outcome {
        data object Ok : Outcome

        /** Google signed in another address than the account's. */
        data class WrongAccount(val signedInAs: String) : Outcome

        data class Failed(val error: MailError) : Outcome
    }

    /** A Gmail account, by its provider or its server. */
    fun isGoogle(account: Account): Boolean =
        account.provider == ProviderKind.GMAIL || account.incoming.host.equals("imap.gmail.com", ignoreCase = true)

    /** Whether this build can sign in with Google at all. */
    fun available(services: MailServices): Boolean = OAuthProviderId.GOOGLE in services.auth.providers

    /** The account already signs in with Google rather than with an app password. */
    fun usesGoogleOAuth(account: Account): Boolean =
        isGoogle(account) && account.incoming.auth == AuthMethod.OAUTH2

    /**
     * Runs the Google sign-in for [account]'s address. On success the grant is stored for the
     * account and both servers switch to OAuth.
     */
    suspend fun signIn(services: MailServices, account: Account): Outcome {
        val grant = try {
            services.auth.authorize(OAuthProviderId.GOOGLE, account.email)
        } catch (e: MailException) {
            return Outcome.Failed(e.error)
        }
        // A blank address in the grant can't be compared, so it is taken as the account's.
        if (grant.email.isNotBlank() && !grant.email.equals(account.email, ignoreCase = true)) {
            return Outcome.WrongAccount(grant.email)
        }
        return try {
            services.auth.store(account.id, grant)
            if (account.incoming.auth != AuthMethod.OAUTH2 || account.outgoing.auth != AuthMethod.OAUTH2) {
                services.accounts.update(
                    account.copy(
                        incoming = account.incoming.copy(auth = AuthMethod.OAUTH2),
                        outgoing = account.outgoing.copy(auth = AuthMethod.OAUTH2),
                    ),
                )
            }
            Outcome.Ok
        } catch (e: MailException) {
            Outcome.Failed(e.error)
        }
    }
}
