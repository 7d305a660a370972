package com.zaldera.mail.desktop

import kotlin.jvm.JvmField
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.UInt32

/** `(us)` — rule kind + pattern. */
class PortalFilterRule(
    @Position(0) @JvmField val kind: UInt32,
    @Position(1) @JvmField val pattern: String,
) : Struct()
