/*
 * D-Bus proxy for the portal's Background interface: RequestBackground sends a parent window
 * handle plus a string-to-Variant options map and returns an object path.
 */
package com.zaldera.mail.desktop.pro

import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant

@DBusInterfaceName("org.freedesktop.portal.Background")
@JvmSuppressWildcards
interface PortalBackground : DBusInterface {
    fun RequestBackground(parentWindow: String, options: Map<String, Variant<*>>): DBusPath
}
