package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId

/**
 * Structured error model. Each variant carries the affected account, if any,
 * plus typed details for that kind of failure.
 */
sealed interface MailError {
    /**
     * Null when the failure is not tied to one account.
     */
    val accountId: AccountId?

    data class Network(
        override val accountId: AccountId?,
        val detail: String,
    ) : MailError

    /**
     * Unless the creator says otherwise, an authentication failure requires reauthentication and
     * has reason UNKNOWN, with no help link.
     */
    data class Authentication(
        override val accountId: AccountId?,
        val detail: String,
        val reauthRequired: Boolean = true,
        val reason: AuthFailureReason = AuthFailureReason.UNKNOWN,
        val helpUrl: String? = null,
    ) : MailError

    data class Certificate(
        override val accountId: AccountId?,
        val host: String,
        val port: Int,
        val sha256Fingerprint: String,
        val subject: String,
    ) : MailError

    data class Server(
        override val accountId: AccountId?,
        val detail: String,
        val permanent: Boolean,
    ) : MailError

    data class Quota(
        override val accountId: AccountId?,
        val detail: String,
    ) : MailError

    data class NotFound(
        override val accountId: AccountId?,
        val what: String,
    ) : MailError

    data class AdminConsentRequired(
        override val accountId: AccountId?,
        val consentUrl: String,
    ) : MailError

    data class Unknown(
        override val accountId: AccountId?,
        val detail: String,
    ) : MailError
}
