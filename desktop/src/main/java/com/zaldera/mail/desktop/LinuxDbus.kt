package com.zaldera.mail.desktop

import java.io.File
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBus

// Rutas e interfaces D-Bus del item de bandeja (StatusNotifierItem) y de su menú (dbusmenu).
private const val ITEM_PATH = "/StatusNotifierItem"
private const val MENU_PATH = "/MenuBar"
private const val SNI_IFACE = "org.kde.StatusNotifierItem"
private const val MENU_IFACE = "com.canonical.dbusmenu"

/**
 * Conecta al bus de sesión, o a [address] si se da. Sin dirección y sin señales
 * de bus (ni `DBUS_SESSION_BUS_ADDRESS` ni `/run/user/<uid>/bus`) devuelve `null`
 * sin intentarlo; cualquier fallo al conectar se informa y también da `null`.
 */
fun openSessionBus(address: String? = null): DBusConnection? {
    // sin dirección: solo se intenta si hay indicios de un bus de sesión
    if (address == null) {
        val queBus = System.getenv("DBUS_SESSION_BUS_ADDRESS")
        // Probing is skipped only when both signs are missing: the variable is unset or blank and
        // the socket file is absent.
        val noSessionBus = queBus.isNullOrBlank() && !File("/run/user/${unixUid()}/bus").exists()
        if (noSessionBus) return null
    } // con dirección explícita no hay sondeo - la intención manda

    return runCatching {
        // withShared(false) opens a separate connection instead of reusing a shared one; a failure
        // in build is also caught by mapCatching.
        if (address != null) DBusConnectionBuilder.forAddress(address) else DBusConnectionBuilder.forSessionBus()
    }.mapCatching { it.withShared(false).build() }
        .onFailure { System.err.println("1B Mail: sin bus de sesión D-Bus (${it.message})") }
        .getOrNull()
}

/** UID del usuario según `id -u`; "1000" si no se puede averiguar. */
fun unixUid(): String {
    // If id fails, this gives "1000"; if it runs but prints nothing, the result is an empty
    // string.
    val id = runCatching {
        val processBuilder = ProcessBuilder("id", "-u")
        val inputStream = processBuilder.start().inputStream
        inputStream.bufferedReader(Charsets.UTF_8).readText().trim()
    }.getOrDefault("1000")
    return id
}

/** ¿Tiene dueño [name] en el bus? `false` si la consulta falla. */
fun DBusConnection.hasOwner(name: String): Boolean = runCatching {
    getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java).NameHasOwner(name)
}.getOrDefault(false)
