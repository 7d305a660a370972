package com.zaldera.mail.auth.secrets

import java.io.File
import org.freedesktop.secret.simple.SimpleCollection

/**
 * Guarda los secretos en el Secret Service de freedesktop (D-Bus) a través
 * de org.freedesktop.secret.simple. Cada entrada se identifica por los
 * atributos `application` y `key`.
 */
class LinuxSecretServiceStore private constructor(
    private val collection: SimpleCollection,
    private val label: String,
) : SecretStore, AutoCloseable {
    override val backendName = "freedesktop Secret Service (D-Bus)"

    private fun attrs(key: String): Map<String, String> =
        mapOf("application" to SecretStore.APP, "key" to key)

    /** Path D-Bus del item si ya existe; `null` si no. */
    private fun find(key: String): String? = collection.getItems(attrs(key))?.firstOrNull()

    override fun put(key: String, secret: String) {
        val existing = find(key)
        // Updating the found item keeps a single entry per key instead of adding duplicates.
        if (existing != null) {
            collection.updateItem(existing, "$label: $key", secret, attrs(key))
        } else {
            check(collection.createItem("$label: $key", secret, attrs(key)) != null) { "el Secret Service no creó la entrada (¿colección bloqueada o permiso denegado?)" }
        }
    }

    override fun get(key: String): String? {
        val item = find(key) ?: return null
        val bytes = collection.getSecret(item) ?: return null
        return String(bytes)
    }

    override fun delete(key: String): Boolean {
        val item = find(key) ?: return false
        collection.deleteItem(item)
        return true
    }

    override fun close() = collection.close()

    companion object {
        /**
         * `null` si no hay sesión D-Bus, si el Secret Service no está
         * disponible o si falla la conexión.
         */
        fun openOrNull(label: String = "1B Mail"): LinuxSecretServiceStore? {
            // A non-blank DBUS_SESSION_BUS_ADDRESS or the per-user bus socket counts as a session;
            // without either, no connection is attempted.
            val hasSession = System.getenv("DBUS_SESSION_BUS_ADDRESS")?.isNotBlank() == true ||
                File("/run/user/${uid()}/bus").exists()
            if (!hasSession) return null
            return runCatching {
                val c = SimpleCollection()
                // The collection is closed when the service is unavailable, so a null result
                // leaves no open connection behind.
                if (!SimpleCollection.isAvailable()) { c.close(); null } else LinuxSecretServiceStore(c, label)
            }.getOrNull()
        }

        // Falls back to "1000" if `id -u` cannot run, so the socket check may then test another
        // user's path.
        private fun uid(): String =
            runCatching { ProcessBuilder("id", "-u").start().inputStream.bufferedReader().readText().trim() }
                .getOrNull() ?: "1000"
    }
}
