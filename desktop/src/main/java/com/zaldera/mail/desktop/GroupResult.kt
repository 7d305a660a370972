package com.zaldera.mail.desktop

import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.Position

/**
 * D-Bus-transportable two-value reply.
 *
 * Declared as a typed `Tuple` subclass; the `@Position` annotations on the fields
 * give the order in which the values are marshalled.
 */
class GroupResult<A, B>(
    @Suppress("CanBeParameter")
    @field:Position(0)
    @JvmField
    val updatesNeeded: A,
    @Suppress("CanBeParameter")
    @field:Position(1)
    @JvmField
    val idErrors: B,
) : Tuple()
