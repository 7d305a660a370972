package com.zaldera.mail.desktop

import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.Position

/**
 * Resultado de GetLayout de com.canonical.dbusmenu: la revisión y el layout.
 */
class LayoutResult<A, B : Any?>(@Position(0) @JvmField val revision: A, @Position(1) @JvmField val layout: B) : Tuple()
