/*
 * Stores secrets in an in-memory map keyed by each key's storageName. The state starts unlocked,
 * and unlock and setup only set it to unlocked again without using the password, so unlock always
 * returns true.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.SecretVault
import com.zaldera.mail.core.api.VaultState
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.SecretKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** SecretVault in memory, always unlocked. */
class FakeSecretVault : SecretVault {
    private val values = mutableMapOf<String, String>()
    private val stateFlow = MutableStateFlow(VaultState.UNLOCKED)

    override val state: StateFlow<VaultState> = stateFlow.asStateFlow()
    override suspend fun unlock(masterPassword: CharArray): Boolean {
        stateFlow.value = VaultState.UNLOCKED
        return true
    }
    override suspend fun setup(masterPassword: CharArray) { stateFlow.value = VaultState.UNLOCKED }

    /**
     * get and put run this guard, but remove and removeAll do not.
     */
    private fun check() { if (stateFlow.value != VaultState.UNLOCKED) error("bóveda bloqueada") }
    override suspend fun get(key: SecretKey): String? { check(); return values[key.storageName] }
    override suspend fun put(key: SecretKey, value: String) { check(); values[key.storageName] = value }
    override suspend fun remove(key: SecretKey) { values.remove(key.storageName) }
    override suspend fun removeAll(accountId: AccountId) {
        // Drops every key that starts with the account id plus a slash, so "a1/token" goes for
        // account a1 but "a10/token" stays.
        values.keys.removeIf { it.startsWith(accountId.value + "/") }
    }
}
