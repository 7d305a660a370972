package com.zaldera.mail.desktop

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import java.awt.Component
import java.awt.Toolkit
import java.awt.Window

/**
 * Resolves the native window handle from an AWT Window.
 *
 * On Linux/BSD under the X toolkit, `Native.getWindowID(window)` (JNA) returns
 * the X11 XID — that's what the freedesktop FileChooser portal needs as
 * the `parent_window` handle (`x11:<hex_xid>`).
 */
object NativeWindowHandle {
    private val os = (System.getProperty("os.name") ?: "").lowercase()

    /**
     * Return the X11 window ID (XID) for [window] on Linux/BSD, or null on
     * other platforms, without the X toolkit, or when no ID is available.
     */
    fun x11Id(window: Window): Long? {
        if (!os.contains("linux") && !os.contains("bsd")) return null
        if (!window.isDisplayable) return null
        // Only the X toolkit (XToolkit) provides an X11 window ID — skip otherwise.
        val toolkitName = Toolkit.getDefaultToolkit().javaClass.name
        // Any toolkit whose class name lacks "XToolkit" yields null, even on Linux.
        if (!toolkitName.contains("XToolkit")) return null
        // JNA getWindowID returns the X11 XID on X11/XWayland.
        runCatching { Native.getWindowID(window) }.getOrNull()?.let { if (it != 0L) return it }
        // Fallback: AWT Component.peer.getWindow() → XID.
        return runCatching {
            // Reads the private peer field by reflection; a missing field or method, denied access
            // or a non-Long result all become null.
            val f = Component::class.java.getDeclaredField("peer")
            f.isAccessible = true
            val peer = f.get(window)
            val m = peer.javaClass.getMethod("getWindow")
            m.isAccessible = true
            m.invoke(peer) as Long
        }.getOrNull()?.takeIf { it != 0L }
    }

    /**
     * Produce the freedesktop `parent_window` string for [window]:
     * `x11:<hex_xid>` when an XID is available, or `""` otherwise.
     */
    fun portalParent(window: Window): String {
        val x = x11Id(window)
        // Hex is lowercase with no prefix or padding, e.g. XID 0x3a00007 gives "x11:3a00007".
        return x?.let { "x11:" + java.lang.Long.toHexString(it) } ?: ""
    }

    /** Get the HWND from an AWT Window on Windows (JNA), or null elsewhere. */
    fun hwnd(window: Window?): WinDef.HWND? {
        if (window == null || !os.contains("windows") || !window.isDisplayable) return null
        // A JNA failure here yields null rather than an exception.
        return runCatching { Native.getWindowPointer(window) }.getOrNull()?.let { WinDef.HWND(it) }
    }
}
