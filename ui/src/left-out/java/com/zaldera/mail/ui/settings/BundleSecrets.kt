/*
 * Serves password lookups from a fixed map, as a plain (AccountId, ServerProtocol) -> String?
 * function.
 */
package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.ServerProtocol

import kotlin.Pair

/** In-memory password lookup over exactly the typed secrets. */
private class BundleSecrets(
    private val secrets: HashMap<Pair<AccountId, ServerProtocol>, String>,
) : (AccountId, ServerProtocol) -> String? {
    /**
     * Unlisted pairs give null; SMTP never falls back to the IMAP entry here.
     */
    override fun invoke(id: AccountId, p: ServerProtocol): String? =
        secrets[id to p]
}
