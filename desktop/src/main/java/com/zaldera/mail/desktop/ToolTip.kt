package com.zaldera.mail.desktop

import kotlin.jvm.JvmField
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

// `ToolTip`: the panel tooltip shown on hover, sent over D-Bus as a struct.
internal class ToolTip(
    @Position(0) @JvmField val iconName: String,
    @Position(1) @JvmField val iconPixmap: List<Pixmap>,
    @Position(2) @JvmField val title: String,
    @Position(3) @JvmField val text: String,
) : Struct()
