package com.zaldera.mail.desktop.pro

import com.zaldera.mail.desktop.openSessionBus
import org.freedesktop.dbus.types.Variant

/**
 * Registro en el portal `Background` cuando corremos dentro de Flatpak. Fuera de un
 * sandbox es un no-op que regresa `true`.
 */
object FlatpakBackground {

    /**
     * @return false sólo si estamos en sandbox y el registro falló (canal no disponible).
     */
    fun request(autostart: Boolean, reason: String = "Send scheduled messages while 1B Mail is closed"): Boolean {
        // Without FLATPAK_ID the app is treated as unsandboxed and nothing is registered.
        if (System.getenv("FLATPAK_ID").isNullOrBlank()) return true
        val bus = openSessionBus() ?: return false
        return try {
            val portal = bus.getRemoteObject(
                "org.freedesktop.portal.Desktop",
                "/org/freedesktop/portal/desktop",
                PortalBackground::class.java,
            )
            // The "as" signature sends the command line as a D-Bus string array.
            portal.RequestBackground("", mapOf(
                "reason" to Variant(reason),
                "autostart" to Variant(autostart),
                "commandline" to Variant(listOf("1bmail", "--tray"), "as"),
                "dbus-activatable" to Variant(false),
            ))
            // Success only means the call returned; the portal's later answer on the returned
            // request path is not read.
            true
        } catch (e: Exception) {
            System.err.println("1B Mail: portal Background no disponible (${e.message})")
            false
        } finally {
            runCatching { bus.close() }
        }
    }
}
