package com.zaldera.mail.desktop.pro

import com.zaldera.mail.core.api.SecretVault
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.SecretKey
import com.zaldera.mail.desktop.AppLog

/**
 * Token del aparato en el [SecretVault], bajo una [SecretKey] sintética que no pertenece
 * a ninguna cuenta del usuario.
 *
 * Si la bóveda no está disponible, no se cae a archivo: el token no se guarda y las
 * lecturas dan null.
 */
class VaultTokenStore(private val vault: SecretVault) : DeviceTokenStore {

    /**
     * A fixed key, so put, get and remove always address the same entry.
     */
    private val key = SecretKey(
        accountId = AccountId("_1byte-account"),
        kind = SecretKey.Kind.OAUTH_REFRESH_TOKEN,
    )

    /**
     * Vault errors read as null, the same as no stored token.
     */
    override suspend fun get(): String? =
        runCatching { vault.get(key) }.getOrNull()

    override suspend fun put(token: String) {
        runCatching { vault.put(key, token) }
            .onFailure { AppLog.info("Pro: bóveda no disponible; el token del aparato no se guarda") }
    }

    override suspend fun remove() {
        // Failures are ignored here without logging.
        runCatching { vault.remove(key) }
    }
}
