package com.zaldera.mail.desktop

import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * Tema del sistema (claro/oscuro), para nunca forzar un modo.
 *
 * En Linux se lee por D-Bus la preferencia org.freedesktop.appearance.color-scheme
 * del portal de XDG. En Windows se delega al registro vía `reg`.
 */
object SystemTheme {

    /** `true` si el sistema usa tema oscuro; `null` si no se puede saber. */
    fun isDark(): Boolean? = runCatching {
        // Any exception anywhere in this block ends in null through runCatching.
        val os = (System.getProperty("os.name") ?: "").lowercase()
        when {
            os.startsWith("windows") -> {
                val process = ProcessBuilder(
                    "reg", "query",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                    "/v", "AppsUseLightTheme",
                )
                    .redirectErrorStream(true)
                    .start()
                val out = process.inputStream.bufferedReader().readText()
                // AppsUseLightTheme = 0 means dark. Errors are merged into out, so a failed query
                // matches neither value and gives null.
                if (out.contains("0x0")) true else if (out.contains("0x1")) false else null
            }
            os.contains("linux") -> {
                val bus = openSessionBus() ?: return@runCatching null
                try {
                    // With no portal on the bus, nobody can answer Read, so this returns null
                    // straight away.
                    if (!bus.hasOwner("org.freedesktop.portal.Desktop")) return@runCatching null
                    val settings = bus.getRemoteObject(
                        "org.freedesktop.portal.Desktop",
                        "/org/freedesktop/portal/desktop",
                        PortalSettings::class.java,
                    )
                    // El portal devuelve la clave envuelta en variants (a veces anidados).
                    var value: Any? = settings.Read("org.freedesktop.appearance", "color-scheme")
                    while (value is Variant<*>) value = value.value
                    val scheme =
                        (value as? UInt32)?.toInt() ?: (value as? Number)?.toInt()
                    when (scheme) {
                        1 -> true   // 1 = preferencia de tema oscuro
                        2 -> false  // 2 = preferencia de tema claro
                        else -> null
                    }
                } finally {
                    // Runs on the early return as well, so the bus connection never outlives the
                    // call.
                    bus.disconnect()
                }
            }
            else -> null
        }
    }.getOrNull()
}
