package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.model.AccountId

/**
 * Resolves the sending account for FakeCalm: the id of the first known account, or
 * `null` when there is none.
 */
internal class SendersLookup(
    private val accounts: AccountRepository,
) : () -> AccountId? {
    /**
     * Read on every call, so it tracks account changes; no accounts gives null.
     */
    override operator fun invoke(): AccountId? = accounts.accounts.value.firstOrNull()?.id
}
