package com.zaldera.mail.desktop

import kotlin.jvm.JvmField
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/** `(sa(us))` — a filter group is a name plus a list of rules. */
class PortalFilter(
    @Position(0) @JvmField val name: String,
    @Position(1) @JvmField val rules: List<PortalFilterRule>,
) : Struct()
