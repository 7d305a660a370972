package com.zaldera.mail.desktop

import com.sun.jna.Function
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.BaseTSD
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Menú contextual de la bandeja con el aspecto nativo de Windows: el
 * modo de aplicación de uxtheme (`SetPreferredAppMode`, ordinal 135) hace
 * que el menú popup respete el modo oscuro/claro del sistema.
 *
 * Las llamadas a Windows se hacen con JNA. [available] es false si user32
 * no se puede cargar. El menú se muestra en un hilo daemon para no bloquear
 * al llamante.
 */
object WindowsTrayMenu {

    /**
     * True only when user32 loaded through JNA; show() returns immediately when it is false.
     */
    val available: Boolean get() = u32 != null

    private interface U32 : StdCallLibrary {
        fun CreatePopupMenu(): Pointer?
        fun AppendMenuW(hMenu: Pointer, uFlags: Int, uIDNewItem: BaseTSD.ULONG_PTR, lpNewItem: WString?): Boolean
        fun TrackPopupMenuEx(
            hMenu: Pointer, uFlags: Int, x: Int, y: Int, hWnd: WinDef.HWND, lptpm: Pointer?,
        ): Int
        fun DestroyMenu(hMenu: Pointer): Boolean
        fun SetMenuDefaultItem(hMenu: Pointer, uItem: Int, byPosition: Int): Boolean
    }

    // Carga diferida; null si user32 no está disponible (p. ej. fuera de Windows).
    private val u32: U32? by lazy {
        runCatching {
            Native.load("user32", U32::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }.getOrNull()
    }

    @Volatile private var darkReady = false

    /** Activa el modo oscuro de los menús para la ventana dada (ordinales no documentados de uxtheme). */
    private fun allowDark(hwnd: WinDef.HWND) {
        runCatching {
            // The 0x0800 flag restricts the search to System32. If the DLL won't load, the menu
            // still appears in the default theme, and runCatching swallows any failure here.
            val ux = Kernel32.INSTANCE.LoadLibraryEx("uxtheme.dll", null, 0x0800 /*LOAD_LIBRARY_SEARCH_SYSTEM32*/)
                ?: return
            // The app mode is set once per process; the per-window permission and the menu-theme
            // flush run on every call.
            if (!darkReady) {
                Kernel32.INSTANCE.GetProcAddress(ux, 135 /*SetPreferredAppMode*/)?.let {
                    Function.getFunction(it, Function.ALT_CONVENTION).invokeInt(arrayOf(1)) // AllowDark
                }
                darkReady = true
            }
            Kernel32.INSTANCE.GetProcAddress(ux, 133 /*AllowDarkModeForWindow*/)?.let {
                Function.getFunction(it, Function.ALT_CONVENTION).invokeInt(arrayOf(hwnd, true))
            }
            Kernel32.INSTANCE.GetProcAddress(ux, 136 /*FlushMenuThemes*/)?.let {
                Function.getFunction(it, Function.ALT_CONVENTION).invokeVoid(arrayOf())
            }
        }
    }

    /**
     * Muestra el menú en la posición del cursor y ejecuta la acción del ítem
     * elegido. No bloquea al llamante. La etiqueta escapa `&` (mnemónico).
     */
    fun show(items: List<TrayMenuItem>) {
        val u = u32 ?: return
        Thread({
            val user = User32.INSTANCE
            // A hidden zero-size window owns the menu, because TrackPopupMenuEx needs an owner
            // window to post to.
            val msgWnd = user.CreateWindowEx(0, "STATIC", "1B Mail tray", WS_POPUP,
                0, 0, 0, 0, null, null, null, null)
            if (msgWnd == null) return@Thread
            val menu = u.CreatePopupMenu()
            if (menu == null) {
                user.DestroyWindow(msgWnd)
                return@Thread
            }
            try {
                allowDark(msgWnd)
                items.forEachIndexed { idx, item ->
                    if (item.separatorBefore) {
                        u.AppendMenuW(menu, 0x0800 /*MF_SEPARATOR*/, BaseTSD.ULONG_PTR(0), null)
                    }
                    // Command IDs are index + 1 so that 0 stays free: TPM_RETURNCMD returns 0 when
                    // the menu is dismissed, and separators also use 0. For example, the third
                    // item gets ID 3 and runs items[2].
                    u.AppendMenuW(menu, 0 /*MF_STRING*/, BaseTSD.ULONG_PTR((idx + 1).toLong()),
                        WString(item.label.replace("&", "&&")))
                }
                items.indexOfFirst { it.bold }.takeIf { it >= 0 }?.let {
                    // byPosition = 0 selects by command ID, so it + 1 matches the ID above rather
                    // than the menu position, which separators shift.
                    u.SetMenuDefaultItem(menu, it + 1, 0)
                }
                val pt = WinDef.POINT()
                user.GetCursorPos(pt)
                // The owner must be in the foreground, or the popup stays open after a click
                // outside it.
                user.SetForegroundWindow(msgWnd)
                // TPM_RETURNCMD | TPM_BOTTOMALIGN | TPM_RIGHTBUTTON
                val chosen = u.TrackPopupMenuEx(menu, 0x0122, pt.x, pt.y, msgWnd, null)
                user.PostMessage(msgWnd, 0, null, null) // cierre limpio del popup
                // A return of 0 means the menu was dismissed without a choice, and no action runs.
                if (chosen in 1..items.size) {
                    items[chosen - 1].action()
                }
            } catch (t: Throwable) {
                System.err.println("1B Mail: menú de la bandeja (${t.message})")
            } finally {
                // The menu and the window are destroyed even if the chosen action throws.
                u.DestroyMenu(menu)
                user.DestroyWindow(msgWnd)
            }
        }, "1bmail-traymenu").apply {
            // Daemon, so an open menu never keeps the JVM alive.
            isDaemon = true
            start()
        }
    }

    /**
     * Int.MIN_VALUE is 0x80000000, the single top bit.
     */
    private const val WS_POPUP = Int.MIN_VALUE
}
