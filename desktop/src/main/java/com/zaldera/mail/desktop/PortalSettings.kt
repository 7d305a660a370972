package com.zaldera.mail.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant

/**
 * freedesktop Settings portal — e.g. for reading
 * `org.freedesktop.appearance.color-scheme`.
 *
 * `color-scheme` values: 0 = no preference, 1 = prefer dark, 2 = prefer light.
 */
@DBusInterfaceName("org.freedesktop.portal.Settings")
interface PortalSettings : DBusInterface {
    /**
     * The value comes wrapped in a Variant, e.g. color-scheme, which callers must unwrap.
     */
    fun Read(namespace: String, key: String): Variant<*>
}
