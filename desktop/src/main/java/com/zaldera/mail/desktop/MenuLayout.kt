/*
 * D-Bus struct for one menu layout node: id, property map and child entries wrapped in variants,
 * ordered by @Position.
 */
package com.zaldera.mail.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

class MenuLayout(
    @Position(0) @JvmField val id: Int,
    @Position(1) @JvmField val properties: Map<String, Variant<*>>,
    @Position(2) @JvmField val children: List<Variant<*>>,
) : Struct()
