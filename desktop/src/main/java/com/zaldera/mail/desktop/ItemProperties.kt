/*
 * Carries an integer id and its named Variant properties as one D-Bus struct.
 */
package com.zaldera.mail.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

/**
 * Position values set marshalling order: id first, then properties.
 */
class ItemProperties(
    @Position(0)
    @JvmField
    val id: Int,
    @Position(1)
    @JvmField
    val properties: Map<String, Variant<*>>,
) : Struct()
