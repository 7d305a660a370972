package com.zaldera.mail.desktop

import kotlin.jvm.JvmField
import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * Interfaz D-Bus `org.freedesktop.Notifications`: la daemon muestra la notificación sobre el
 * escritorio e informa por señales de las acciones pulsadas y del cierre.
 */
@DBusInterfaceName("org.freedesktop.Notifications")
@JvmSuppressWildcards
internal interface FdoNotifications : DBusInterface {
    /**
     * Per the spec, replacesId 0 creates a new notification, actions alternate key and label, and
     * expireTimeout -1 leaves expiry to the daemon.
     */
    fun Notify(
        appName: String,
        replacesId: UInt32,
        appIcon: String,
        summary: String,
        body: String,
        actions: List<String>,
        hints: Map<String, Variant<*>>,
        expireTimeout: Int,
    ): UInt32

    fun CloseNotification(id: UInt32)

    fun GetCapabilities(): List<String>

    class ActionInvoked(path: String, @JvmField val id: UInt32, @JvmField val actionKey: String) :
        DBusSignal(path, id, actionKey)

    /**
     * Reason codes in the spec: 1 expired, 2 dismissed by the user, 3 closed by CloseNotification,
     * 4 undefined.
     */
    class NotificationClosed(path: String, @JvmField val id: UInt32, @JvmField val reason: UInt32) :
        DBusSignal(path, id, reason)

    // Señal del estándar fd.o con el token de activación asociado a la notificación.
    class ActivationToken(path: String, @JvmField val id: UInt32, @JvmField val token: String) :
        DBusSignal(path, id, token)
}
