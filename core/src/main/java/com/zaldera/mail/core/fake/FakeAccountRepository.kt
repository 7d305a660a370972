/*
 * An in-memory account store whose single StateFlow list is replaced atomically by each mutation
 * through update, so collectors of accounts receive every new snapshot. Identities live inside
 * their account and are edited by copying that account.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Identity
import com.zaldera.mail.core.model.IdentityId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Doble de prueba del [AccountRepository]: estado en memoria, sin persistir en disco.
 * [initial] siembra las cuentas, ordenadas por `order`.
 */
class FakeAccountRepository(initial: List<Account>) : AccountRepository {
    /**
     * The list is sorted by order only here and in add; other mutations keep their own ordering.
     */
    private val state = MutableStateFlow(initial.sortedBy { it.order })
    override val accounts: StateFlow<List<Account>> = state.asStateFlow()

    override suspend fun add(account: Account) {
        require(state.value.none { it.id == account.id || it.email.equals(account.email, ignoreCase = true) }) {
            "cuenta duplicada: ${account.email}"
        }
        // The caller's order is overwritten with the current size, so a third account gets 2 and
        // lands last.
        state.update { list -> (list + account.copy(order = list.size)).sortedBy { it.order } }
    }

    override suspend fun update(account: Account) {
        // An unknown id leaves the list unchanged without error.
        state.update { list -> list.map { if (it.id == account.id) account else it } }
    }

    override suspend fun remove(id: AccountId) {
        state.update { list -> list.filterNot { it.id == id } }
    }

    override suspend fun reorder(ids: List<AccountId>) {
        state.update { list ->
            ids.mapIndexedNotNull { index, id -> list.find { it.id == id }?.copy(order = index) }
        }
    }

    override suspend fun upsertIdentity(identity: Identity) {
        state.update { list ->
            list.map { acc ->
                if (acc.id != identity.accountId) return@map acc
                // An identity with the same id is removed first, so an update moves it to the end.
                acc.copy(identities = acc.identities.filterNot { it.id == identity.id } + identity)
            }
        }
    }

    override suspend fun removeIdentity(accountId: AccountId, identityId: IdentityId) {
        state.update { list ->
            list.map { acc ->
                if (acc.id != accountId) return@map acc
                // Nothing changes if the account or identity is absent.
                acc.copy(identities = acc.identities.filterNot { it.id == identityId })
            }
        }
    }
}
