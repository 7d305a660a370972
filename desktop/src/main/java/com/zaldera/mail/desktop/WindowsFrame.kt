package com.zaldera.mail.desktop

import com.sun.jna.Native
import com.sun.jna.Structure
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Window

/**
 * Marco de ventana en Windows 11 vía DWM: backdrop Mica, modo oscuro
 * propio y marco extendido al área cliente. Un fallo se registra y no
 * impide abrir la ventana.
 */
object WindowsFrame {

    private interface Dwm : StdCallLibrary {
        fun DwmSetWindowAttribute(hwnd: WinDef.HWND, attr: Int, value: IntByReference, size: Int): Int
        fun DwmExtendFrameIntoClientArea(hwnd: WinDef.HWND, margins: Margins): Int
    }

    /**
     * This order fixes the native field layout that JNA marshals, so it must match the MARGINS
     * struct.
     */
    @Structure.FieldOrder("left", "right", "top", "bottom")
    class Margins(
        @JvmField var left: Int = 0,
        @JvmField var right: Int = 0,
        @JvmField var top: Int = 0,
        @JvmField var bottom: Int = 0,
    ) : Structure()

    private val dwm: Dwm? by lazy {
        runCatching { Native.load("dwmapi", Dwm::class.java, W32APIOptions.DEFAULT_OPTIONS) }.getOrNull()
    }

    // Mica solo existe en Windows 11 (build 22000+).
    val supported: Boolean by lazy {
        // The os.name test short-circuits, so the registry is read only on Windows. The lazy value
        // is computed once per process.
        System.getProperty("os.name").orEmpty().lowercase().contains("windows") &&
            build() >= 22000 && dwm != null
    }

    /**
     * A missing or non-numeric build number yields 0, which makes supported false.
     */
    private fun build(): Int = runCatching {
        Advapi32Util.registryGetStringValue(
            WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "CurrentBuildNumber"
        ).toInt()
    }.getOrDefault(0)

    /**
     * Aplica backdrop Mica, modo oscuro y marco extendido a [window], en
     * su hwnd nativo. Un fallo se registra sin lanzar.
     */
    fun apply(window: Window, dark: Boolean) {
        if (!supported) return
        // A window with no native handle is left unchanged.
        val hwnd = NativeWindowHandle.hwnd(window) ?: return
        val d = dwm ?: return
        val err = runCatching {
            d.DwmSetWindowAttribute(hwnd, 38 /* DWMWA_SYSTEMBACKDROP_TYPE */, IntByReference(2 /* Mica */), Int.SIZE_BYTES)
            // The flag is passed as a 4-byte int, 1 for dark and 0 for light.
            d.DwmSetWindowAttribute(hwnd, 20 /* DWMWA_USE_IMMERSIVE_DARK_MODE */, IntByReference(if (dark) 1 else 0), Int.SIZE_BYTES)
            d.DwmExtendFrameIntoClientArea(hwnd, Margins(top = 1))
        }.exceptionOrNull()
        // Avisa por stderr y sigue: la app arranca igual.
        if (err != null) System.err.println("1B Mail: DWM no disponible (${err.message})")
    }

}
