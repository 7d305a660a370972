package com.zaldera.mail.auth.secrets

import com.zaldera.mail.core.api.SecretVault
import com.zaldera.mail.core.api.VaultState
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.SecretKey
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Bóveda de secretos en disco; implementa [SecretVault] para el resto de la app.
 *
 * Máquina de estados: [open] resuelve
 *  - fichero protegido por contraseña maestra → [VaultState.NEEDS_MASTER_PASSWORD];
 *  - Llavero disponible con clave (o aún sin fichero) → se abre con la clave
 *    del Llavero; [VaultState.UNLOCKED];
 *  - fichero existente sin clave en el Llavero → [VaultState.KEY_LOST];
 *    hay que [reset];
 *  - sin Llavero y sin fichero → [VaultState.NEEDS_SETUP].
 *
 * Un fallo del Llavero degrada a tratarlo como ausente; no debe tumbar la app.
 */
class RealSecretVault(
    private val file: Path,
    private val keychain: () -> SecretStore?,
    private val keyName: String = "vault-master-key",
) : SecretVault {

    private val lock = Mutex()

    private val stateFlow = MutableStateFlow(VaultState.OPENING)
    override val state: StateFlow<VaultState> = stateFlow.asStateFlow()

    private var vault: Vault? = null
    private var store: SecretStore? = null

    /** Abre/resuelve el estado. Idempotente. */
    suspend fun open(): VaultState = lock.withLock {
        withContext(Dispatchers.IO) {
            // Once opened, repeat calls reuse the vault without touching the file or keychain.
            if (vault != null) {
                stateFlow.value = VaultState.UNLOCKED
                return@withContext VaultState.UNLOCKED
            }
            val fileKdf = fileKdf()
            // A password file never consults the keychain, and a keychain() failure leaves store
            // null, so both cases fall through to the file-only branches.
            store = if (fileKdf == KDF_PASSWORD) null else runCatching { keychain() }.getOrNull()
            val resolved = when {
                fileKdf == KDF_PASSWORD -> VaultState.NEEDS_MASTER_PASSWORD
                store != null -> {
                    // A keychain lookup that throws counts as no key.
                    val hasKey = runCatching { store!!.get(keyName) != null }.getOrDefault(false)
                    // With no file yet, the keychain alone opens the vault. An existing file whose
                    // key is gone resolves to KEY_LOST instead.
                    if (hasKey || fileKdf == null) {
                        vault = Vault.openWithKeychain(file, store!!, keyName)
                        VaultState.UNLOCKED
                    } else {
                        VaultState.KEY_LOST
                    }
                }
                fileKdf == null -> VaultState.NEEDS_SETUP
                else -> VaultState.KEY_LOST
            }
            stateFlow.value = resolved
            resolved
        }
    }

    /** Desbloquea una bóveda protegida por contraseña maestra. Devuelve si acertó. */
    override suspend fun unlock(masterPassword: CharArray): Boolean = lock.withLock {
        if (stateFlow.value != VaultState.NEEDS_MASTER_PASSWORD) {
            throw IllegalStateException("la bóveda no usa contraseña maestra (estado ${stateFlow.value})")
        }
        val v = withContext(Dispatchers.Default) {
            // Any failure, including a wrong password, yields false and leaves the state at
            // NEEDS_MASTER_PASSWORD.
            runCatching { Vault.openWithPassphrase(file, masterPassword) }.getOrNull()
        }
        if (v != null) {
            vault = v
            stateFlow.value = VaultState.UNLOCKED
            true
        } else {
            false
        }
    }

    /** Crea la bóveda con contraseña maestra (solo si no existe). */
    override suspend fun setup(masterPassword: CharArray) = lock.withLock {
        if (stateFlow.value != VaultState.NEEDS_SETUP) {
            throw IllegalStateException("ya hay bóveda (estado ${stateFlow.value})")
        }
        require(masterPassword.size >= 8) { "la contraseña maestra debe tener al menos 8 caracteres" }
        val v = withContext(Dispatchers.Default) { Vault.openWithPassphrase(file, masterPassword) }
        withContext(Dispatchers.IO) { v.put("__created__", "1") }
        vault = v
        stateFlow.value = VaultState.UNLOCKED
    }

    /** Recuperación tras pérdida de la clave: borra la bóveda y vuelve a resolver el estado. */
    override suspend fun reset() {
        lock.withLock {
            withContext(Dispatchers.IO) {
                vault = null
                Files.deleteIfExists(file)
                // store is whatever the last open() set, null after a password vault. A failed
                // keychain delete is ignored.
                runCatching { store?.delete(keyName) }
            }
            // OPENING holds from here until open() re-resolves, and another caller may take the
            // lock in between.
            stateFlow.value = VaultState.OPENING
        }
        // Fuera del candado: open() lo vuelve a tomar.
        open()
    }

    // --- SecretVault ---

    override suspend fun get(key: SecretKey): String? = withVault { it.get(key.storageName) }

    override suspend fun put(key: SecretKey, value: String) {
        withVault { it.put(key.storageName, value) }
    }

    override suspend fun remove(key: SecretKey) {
        withVault { it.delete(key.storageName) }
    }

    /** Borrado multi-secreto por cuenta. */
    override suspend fun removeAll(accountId: AccountId) {
        // The trailing "/" keeps account "a" from removing entries of account "ab".
        withVault { v ->
            v.names().filter { it.startsWith("${accountId.value}/") }.forEach { v.delete(it) }
        }
    }

    /**
     * Secret access shares the lock with open, setup and reset, so vault cannot be swapped or
     * cleared mid-operation.
     */
    private suspend fun <T> withVault(block: (Vault) -> T): T = lock.withLock {
        val v = vault
            ?: throw IllegalStateException("bóveda no disponible (estado ${stateFlow.value})")
        withContext(Dispatchers.IO) { block(v) }
    }

    /**
     * El KDF escrito en un fichero ya existente, o null si no existe;
     * "keychain" si no se puede leer o no lo indica.
     */
    private fun fileKdf(): String? {
        if (!Files.exists(file)) return null
        // An unreadable file, bad JSON or a missing "kdf" reports "keychain", never null. A
        // present but damaged file therefore never resolves to NEEDS_SETUP.
        return runCatching {
            Json.parseToJsonElement(Files.readString(file))
                .jsonObject["kdf"]?.jsonPrimitive?.content
        }.getOrNull() ?: "keychain"
    }

    private companion object {
        const val KDF_PASSWORD = "pbkdf2-sha256"
    }
}
