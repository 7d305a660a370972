package com.zaldera.mail.desktop.update

import com.zaldera.mail.ui.common.UpdateMode
import java.nio.file.Files
import java.nio.file.Path

/**
 * A null download means this kind never fetches an installer itself.
 */
enum class InstallKind(val mode: UpdateMode, val download: String?) {
    /** Instalación MSI de Windows. */
    MSI(UpdateMode.INSTALL, "msi"),

    /** Paquete de Microsoft Store: solo la tienda puede actualizarlo. */
    MSIX(UpdateMode.STORE, null),

    /** Paquete RPM. */
    RPM(UpdateMode.NOTIFY, "rpm"),

    /** Flatpak. */
    FLATPAK(UpdateMode.FLATPAK, null),

    /** Ejecución desde fuentes o árboles de build: nada descargable. */
    DEV(UpdateMode.NOTIFY, null);

    companion object {
        /**
         * Detecta la instalación desde las propiedades reales de la JVM (las propiedades `jpackage.*`
         * están disponibles en el tiempo de ejecución dentro de un paquete jpackage). `forced`
         * (`onebmail.updateKind`) anula la detección. Los parámetros son inyectables.
         */
        fun detect(
            os: String = (System.getProperty("os.name") ?: "").lowercase(),
            appPath: String? = System.getProperty("jpackage.app-path"),
            env: (String) -> String? = System::getenv,
            forced: String? = System.getProperty("onebmail.updateKind"),
            flatpakInfo: Boolean = Files.exists(Path.of("/.flatpak-info")),
        ): InstallKind {
            // Matching ignores case; an unknown forced value is ignored and detection runs as
            // usual.
            forced?.let { f -> entries.firstOrNull { it.name.equals(f, ignoreCase = true) }?.let { return it } }
            return when {
                // Flatpak is checked before the OS, so a sandboxed run never reports RPM or DEV.
                env("FLATPAK_ID") != null || (os.contains("linux") && flatpakInfo) -> FLATPAK
                os.contains("windows") ->
                    if (appPath == null) {
                        DEV
                    } else {
                        // Both separators count, e.g. "C:\Program Files\WindowsApps\x\app.exe" has
                        // the segment WindowsApps, giving MSIX.
                        val parts = appPath.split('\\', '/')
                        if (parts.any { it.equals("WindowsApps", ignoreCase = true) }) MSIX else MSI
                    }
                appPath != null && appPath.replace('\\', '/').startsWith("/opt/1bmail/") -> RPM
                else -> DEV
            }
        }
    }
}
