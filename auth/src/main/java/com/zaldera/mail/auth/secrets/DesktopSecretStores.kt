package com.zaldera.mail.auth.secrets

import java.util.Locale

/**
 * Detecta el backend nativo por `os.name` y devuelve `null` si no hay
 * backend disponible (Linux sin Secret Service, etc.). Toda excepción
 * de inicialización (DBUS caído a medio camino, JNA no encuentra la lib
 * nativa…) también degrada a `null`.
 */
fun SecretStore.Companion.detect(label: String = "1B Mail"): SecretStore? {
    // Substring match on the lowercased name, with "win" tested before "mac"; every other system
    // is treated as Linux.
    val os = System.getProperty("os.name").lowercase(Locale.ROOT)
    return runCatching {
        when {
            os.contains("win") -> WindowsCredentialStore()
            os.contains("mac") -> MacKeychainStore()
            else -> LinuxSecretServiceStore.openOrNull(label)
        }
    }.getOrNull()
}
