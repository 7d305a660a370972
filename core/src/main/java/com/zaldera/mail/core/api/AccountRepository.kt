/*
 * Exposes accounts as a StateFlow and declares suspending calls that add, change, remove and
 * reorder accounts and add, change or remove their identities.
 */
package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.IdentityId
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Identity

import kotlinx.coroutines.flow.StateFlow

interface AccountRepository {
    val accounts: StateFlow<List<Account>>

    /** Snapshot lookup of a single account (from [accounts]), or null. */
    fun account(id: AccountId): Account? = accounts.value.firstOrNull {
        it.id == id
    }

    suspend fun add(account: Account)

    suspend fun update(account: Account)

    suspend fun remove(id: AccountId)

    suspend fun reorder(ids: List<AccountId>)

    suspend fun upsertIdentity(identity: Identity)

    suspend fun removeIdentity(accountId: AccountId, identityId: IdentityId)
}
