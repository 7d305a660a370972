package com.zaldera.mail.desktop

import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

/**
 * Interfaz `org.kde.StatusNotifierWatcher` — el registro de bandejas/indicadores
 * del escritorio, donde se registra el elemento de bandeja.
 */
@DBusInterfaceName("org.kde.StatusNotifierWatcher")
@JvmSuppressWildcards
interface StatusNotifierWatcher : DBusInterface {
    /**
     * The method name must match the D-Bus member exactly.
     */
    fun RegisterStatusNotifierItem(service: String)
}
