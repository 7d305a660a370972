/*
 * Keeps the device token in one file, with all I/O on the IO dispatcher. get yields null for a
 * missing, unreadable or blank file; put recreates the file so owner-only mode applies at
 * creation.
 */
package com.zaldera.mail.desktop.pro

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Token del aparato como archivo, con modo `rw-------` en la creación.
 */
class FileTokenStore(private val file: Path) : DeviceTokenStore {

    override suspend fun get(): String? = withContext(Dispatchers.IO) {
        runCatching {
            Files.readString(file).trim().takeIf(String::isNotEmpty)
        }.getOrNull()
    }

    override suspend fun put(token: String) = withContext(Dispatchers.IO) {
        Files.createDirectories(file.parent)
        // Deleting first is needed because createFile throws if the file exists, and the mode
        // attribute only applies to a newly created file.
        Files.deleteIfExists(file)
        runCatching {
            Files.createFile(file, PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString("rw-------")))
        }.onFailure { Files.createFile(file) } // filesystems sin POSIX
        Files.writeString(file, token)
        Unit
    }

    override suspend fun remove() = withContext(Dispatchers.IO) {
        Files.deleteIfExists(file)
        Unit
    }
}
