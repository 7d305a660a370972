package com.zaldera.mail.desktop

import kotlin.jvm.JvmField
import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * Interfaz D-Bus `com.canonical.dbusmenu`: el menú del icono de bandeja que el host lee por
 * [GetLayout] y acciona por [Event]. La exporta [SniTray] en `/MenuBar`.
 */
@DBusInterfaceName("com.canonical.dbusmenu")
@JvmSuppressWildcards
interface DbusMenu : DBusInterface {
    fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): LayoutResult<UInt32, MenuLayout>

    fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<ItemProperties>

    fun GetProperty(id: Int, name: String): Variant<*>

    fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)

    fun EventGroup(events: List<MenuEvent>): List<Int>

    fun AboutToShow(id: Int): Boolean

    fun AboutToShowGroup(ids: List<Int>): GroupResult<List<Int>, List<Int>>

    /** El menú cambió: el host vuelve a pedir el layout desde [parent]. */
    class LayoutUpdated(path: String, @JvmField val revision: UInt32, @JvmField val parent: Int) :
        DBusSignal(path, revision, parent)
}
