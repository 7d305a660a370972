package com.zaldera.mail.core.api

/**
 * Login passwords recovered for an imported account. Either may be null.
 */
class ImportedSecrets(val imapPassword: String?, val smtpPassword: String?) {
    /** Redacted so a password never reaches a log line. */
    override fun toString(): String = "ImportedSecrets(***)"
}
