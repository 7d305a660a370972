package com.zaldera.mail.desktop.pro

import java.nio.file.Files
import java.nio.file.Path

/**
 * Descripción del equipo: nombre para reconocerlo, plataforma y versión de la app.
 */
data class DeviceDescription(
    val name: String?,
    val platform: String,
    val appVersion: String,
) {
    companion object {
        /** Detecta el nombre del equipo y el sistema operativo. */
        fun detect(appVersion: String): DeviceDescription {
            // Tries the Windows variable first, then the Unix shell one, then the file; a failed
            // read gives null.
            val name = System.getenv("COMPUTERNAME")
                ?: System.getenv("HOSTNAME")
                ?: runCatching { Files.readString(Path.of("/etc/hostname")).trim() }.getOrNull()
            val os = System.getProperty("os.name").orEmpty()
            return DeviceDescription(
                name = name?.take(64)?.takeIf { it.isNotBlank() },
                platform = os.take(40),
                appVersion = appVersion,
            )
        }
    }
}
