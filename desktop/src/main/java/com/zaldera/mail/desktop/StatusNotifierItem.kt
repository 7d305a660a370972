package com.zaldera.mail.desktop

import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal

/**
 * Interfaz `org.kde.StatusNotifierItem` del elemento de bandeja.
 *
 * Las señales avisan a las bandejas sobre cambios de título, iconos, tooltip o
 * estado.
 */
@DBusInterfaceName("org.kde.StatusNotifierItem")
@JvmSuppressWildcards
interface StatusNotifierItem : DBusInterface {
    /**
     * These names must match the D-Bus member names exactly, hence the capitals.
     */
    fun Activate(x: Int, y: Int)
    fun SecondaryActivate(x: Int, y: Int)
    fun ContextMenu(x: Int, y: Int)
    fun Scroll(delta: Int, orientation: String)

    /* Las señales llevan todos los campos de la firma al constructor de DBusSignal. */
    class NewTitle(path: String) : DBusSignal(path)
    class NewIcon(path: String) : DBusSignal(path)
    class NewAttentionIcon(path: String) : DBusSignal(path)
    class NewToolTip(path: String) : DBusSignal(path)
    /**
     * Only NewStatus carries a body: the status string passed to DBusSignal. The other signals
     * send no arguments.
     */
    class NewStatus(path: String, @JvmField val status: String) : DBusSignal(path, status)
}
