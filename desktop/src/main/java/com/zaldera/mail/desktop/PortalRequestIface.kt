/*
 * Declares the portal Request object as a D-Bus interface: a Close method, and a Response signal
 * that carries a request's numeric response code and its result map.
 */
package com.zaldera.mail.desktop

import kotlin.jvm.JvmField
import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** freedesktop portal `Request` object — Close + Response signal. */
@DBusInterfaceName("org.freedesktop.portal.Request")
@JvmSuppressWildcards
interface PortalRequestIface : DBusInterface {
    /**
     * Invokes the portal's Close method on the Request object this proxy is bound to.
     */
    fun Close()

    /**
     * The response code and results are handed to the DBusSignal constructor in the same order as
     * the fields are declared.
     */
    @JvmSuppressWildcards
    class Response(
        path: String,
        @JvmField val response: UInt32,
        @JvmField val results: Map<String, Variant<*>>,
    ) : DBusSignal(path, response, results)
}
