package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.AccountMirror
import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Identity
import com.zaldera.mail.core.model.IdentityId
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * A repository that persists through [inner] and pushes account changes to [mirror] as a
 * best‑effort convenience. [remove] waits, bounded by a timeout, until [sync] no longer
 * reports the removed account before removing it from the mirror.
 */
class IntegratedAccounts(
    private val inner: AccountRepository,
    private val mirror: AccountMirror,
) : AccountRepository {

    /** Set after construction. */
    @Volatile var sync: MailSync? = null

    override val accounts: StateFlow<List<Account>>
        get() = inner.accounts

    /** Push every local account to the mirror, ignoring failures. */
    suspend fun mirrorAll() {
        // Each upsert is caught on its own, so one failing account doesn't stop the rest.
        inner.accounts.value.forEach { a -> runCatching { mirror.upsertAccount(a) } }
    }

    override suspend fun add(account: Account) {
        inner.add(account)
        // A mirror failure is swallowed and never undoes the local write above.
        runCatching { mirror.upsertAccount(account) }
    }

    override suspend fun update(account: Account) {
        inner.update(account)
        runCatching { mirror.upsertAccount(account) }
    }

    override suspend fun remove(id: AccountId) {
        inner.remove(id)
        // Read once so a concurrent reassignment can't swap the engine between the check and the
        // wait.
        val engine = sync
        if (engine != null) {
            // Wait until a status emission no longer contains the id; gives up after 10 seconds.
            withTimeoutOrNull(10_000) { engine.status.first { !it.containsKey(id) } }
        }
        // Runs even if the wait timed out or no engine is set; unlike add and update, its failure
        // reaches the caller.
        mirror.removeAccount(id)
    }

    override fun account(id: AccountId): Account? = inner.account(id)
    override suspend fun reorder(ids: List<AccountId>) = inner.reorder(ids)
    override suspend fun upsertIdentity(identity: Identity) = inner.upsertIdentity(identity)

    override suspend fun removeIdentity(accountId: AccountId, identityId: IdentityId) =
        inner.removeIdentity(accountId, identityId)
}
