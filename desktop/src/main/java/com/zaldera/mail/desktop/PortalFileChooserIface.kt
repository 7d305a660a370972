package com.zaldera.mail.desktop

import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant

/**
 * freedesktop FileChooser portal — only the methods we call. Every call returns
 * a Request handle whose `Response` signal carries the result.
 */
@DBusInterfaceName("org.freedesktop.portal.FileChooser")
@JvmSuppressWildcards
interface PortalFileChooserIface : DBusInterface {
    /**
     * Returns only the Request path; the chosen files arrive later in that Request's Response
     * signal.
     */
    fun OpenFile(parentWindow: String, title: String, options: Map<String, Variant<*>>): DBusPath
    fun SaveFile(parentWindow: String, title: String, options: Map<String, Variant<*>>): DBusPath
}
