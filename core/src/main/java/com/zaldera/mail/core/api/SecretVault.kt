package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.SecretKey
import kotlinx.coroutines.flow.StateFlow

/**
 * Store for the app's secrets, opened with a master password. [setup] creates the vault,
 * [unlock] opens an existing one.
 */
interface SecretVault {
    /**
     * StateFlow always holds a current value, so a new collector gets the latest [VaultState] at
     * once.
     */
    val state: StateFlow<VaultState>

    /** Unlock with [masterPassword]. Returns whether unlocking succeeded. */
    suspend fun unlock(masterPassword: CharArray): Boolean

    /** First-time setup: create the vault with [masterPassword]. */
    suspend fun setup(masterPassword: CharArray)

    /**
     * Nullable result: a key may have no stored value.
     */
    suspend fun get(key: SecretKey): String?

    suspend fun put(key: SecretKey, value: String)

    suspend fun remove(key: SecretKey)

    suspend fun removeAll(accountId: AccountId)

    /** Tear down the vault. Does nothing by default. */
    suspend fun reset() {}
}
