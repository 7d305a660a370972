/*
 * Keeps secrets as plain text in one properties file. Every operation rereads the whole file, and
 * every change rewrites it in full. Put and delete run load, modify and save under the instance
 * lock, so calls on one instance do not interleave.
 */
package com.zaldera.mail.desktop

import com.zaldera.mail.auth.secrets.SecretStore
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/**
 * Llavero de pruebas guardado en un fichero de propiedades. Nada cifrado.
 */
internal class FileTestKeychain(private val file: Path) : SecretStore {
    override val backendName = "fichero de pruebas"

    private fun load(): Properties {
        val p = Properties()
        // A missing file reads as empty, so get returns null and delete returns false.
        if (Files.exists(file)) {
            Files.newInputStream(file).use { p.load(it) }
        }
        return p
    }

    @Synchronized
    private fun save(p: Properties) {
        Files.createDirectories(file.toAbsolutePath().parent)
        Files.newOutputStream(file).use { p.store(it, "1B Mail: llavero de pruebas") }
    }

    @Synchronized
    override fun put(key: String, secret: String) {
        val p = load()
        p.setProperty(key, secret)
        save(p)
    }

    @Synchronized
    override fun get(key: String): String? = load().getProperty(key)

    @Synchronized
    override fun delete(key: String): Boolean {
        val p = load()
        val removed = p.remove(key) != null
        // Saves even when the key was absent, creating the file if needed.
        save(p)
        return removed
    }
}
