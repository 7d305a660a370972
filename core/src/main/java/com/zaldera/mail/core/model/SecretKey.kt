package com.zaldera.mail.core.model

/**
 * Identifies a stored secret by the account it belongs to and its kind.
 */
data class SecretKey(
    val accountId: AccountId,
    val kind: Kind,
) {
    /**
     * Renaming a constant changes storageName, so secrets saved under the old name stop matching.
     */
    enum class Kind { IMAP_PASSWORD, SMTP_PASSWORD, OAUTH_REFRESH_TOKEN }

    /** Name under which the secret is stored: `<accountId>/<kind in lower case>`. */
    val storageName: String get() = "${accountId.value}/${kind.name.lowercase()}"
}
