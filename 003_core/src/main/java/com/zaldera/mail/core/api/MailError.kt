package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId

/**
 * Structured error model. Each variant carries the affected account, if any,
 * plus typed details for that kind of failure.
 */
sealed interface MailError {
    /**
     * Null when the failure is not tied to one account. Every variant's constructor is internal,
     * so only this module creates errors; other modules can only read and match them.
     */
    val accountId: AccountId?

    data class Network internal constructor(
        override val accountId: AccountId?,
        val detail: String,
    ) : MailError

    /**
     * Unless the creator says otherwise, an authentication failure requires reauthentication and
     * has reason UNKNOWN, with no help link.
     */
    data class Authentication internal constructor(
        override val accountId: AccountId?,
        val detail: String,
        val reauthRequired: Boolean = true,
        val reason: AuthFailureReason = AuthFailureReason.UNKNOWN,
        val helpUrl: String? = null,
    ) : MailError

    data class Certificate internal constructor(
        override val accountId: AccountId?,
        val host: String,
        val port: Int,
        val sha256Fingerprint: String,
        val subject: String,
    ) : MailError

    data class Server internal constructor(
        override val accountId: AccountId?,
        val detail: String,
        val permanent: Boolean,
    ) : MailError

    data class Quota internal constructor(
        override val accountId: AccountId?,
        val detail: String,
    ) : MailError

    data class NotFound internal constructor(
        override val accountId: AccountId?,
        val what: String,
    ) : MailError

    data class AdminConsentRequired internal constructor(
        override val accountId: AccountId?,
        val consentUrl: String,
    ) : MailError

    data class Unknown internal constructor(
        override val accountId: AccountId?,
        val detail: String,
    ) : MailError
}
