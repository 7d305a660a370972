package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.SecretKey
import com.zaldera.mail.core.model.ServerProtocol

/** Recover an account's stored password from the vault: its own kind first and, for SMTP alone,
 * the IMAP password as a fallback. Vault failures count as "no password". */
internal suspend fun lookupPassword(id: AccountId, p: ServerProtocol, services: MailServices): String? {
    // Each vault read is wrapped on its own, so a failed own-kind read still lets SMTP fall back
    // to the IMAP password.
    return runCatching {
        // Any protocol other than IMAP reads the SMTP key, but only SMTP gets the fallback.
        val self = SecretKey(
            id,
            if (p == ServerProtocol.IMAP) SecretKey.Kind.IMAP_PASSWORD else SecretKey.Kind.SMTP_PASSWORD,
        )
        services.vault.get(self)
    }.getOrNull()
        ?: if (p == ServerProtocol.SMTP) runCatching { services.vault.get(SecretKey(id, SecretKey.Kind.IMAP_PASSWORD)) }.getOrNull()
        else null
}
