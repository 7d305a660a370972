package com.zaldera.mail.desktop

import java.awt.Window
import java.nio.file.Files
import java.nio.file.Path

/**
 * Colorea la barra de título (X11) siguiendo el tema de la app: GTK lee la
 * variante de `_GTK_THEME_VARIANT`; KDE lee un esquema de colores cuya ruta se
 * da en `_KDE_NET_WM_COLOR_SCHEME`.
 */
object LinuxFrame {

    /** Solo en Linux y BSD. */
    val supported = System.getProperty("os.name").orEmpty().lowercase()
        .let { "linux" in it || "bsd" in it }

    /**
     * getOrPut treats a stored null as absent, so a failed scheme write is retried on the next
     * call.
     */
    private val files = HashMap<Boolean, String?>()

    /**
     * Pone en la [window] las propiedades X11 del tema claro u oscuro, por
     * reflexión sobre `sun.awt.X11.XAtom`. Los fallos solo se informan.
     */
    fun apply(window: Window, dark: Boolean) {
        if (!supported) return
        // Without an X11 window id nothing is set.
        val id = NativeWindowHandle.x11Id(window) ?: return
        runCatching {
            val xAtom = Class.forName("sun.awt.X11.XAtom")
            val get = xAtom.getMethod("get", String::class.java)
            // XAtom.get is static, hence the null receiver; the window id goes in as a primitive
            // long.
            get.invoke(null, "_GTK_THEME_VARIANT").let { xAtom.getMethod("setPropertyUTF8", Long::class.javaPrimitiveType, String::class.java).invoke(it, id, if (dark) "dark" else "light") }
            schemeFile(dark)?.let { file ->
                xAtom.getMethod("setProperty", Long::class.javaPrimitiveType, String::class.java)
                    .invoke(get.invoke(null, "_KDE_NET_WM_COLOR_SCHEME"), id, file)
            }
        }.onFailure { System.err.println("1B Mail: no se pudo poner el color de la barra de título: $it") }
    }

    /** Escribe (si cambió) el esquema de colores bajo `$XDG_CACHE_HOME/1bmail/` y devuelve su ruta, o `null`. */
    @Synchronized
    private fun schemeFile(dark: Boolean): String? = files.getOrPut(dark) {
        runCatching {
            // A blank XDG_CACHE_HOME counts as unset, falling back to ~/.cache.
            val base = System.getenv("XDG_CACHE_HOME")?.takeIf { it.isNotBlank() }
                ?: "${System.getProperty("user.home")}/.cache"
            val dir = Path.of(base, "1bmail").also { Files.createDirectories(it) }
            val file = dir.resolve(if (dark) "titlebar-dark.colors" else "titlebar-light.colors")
            val text = scheme(dark)
            // Rewriting only on a missing file or changed text leaves the file untouched on
            // repeated calls.
            if (!Files.isRegularFile(file) || Files.readString(file) != text) Files.writeString(file, text)
            // solo rutas con caracteres por debajo de U+0100; si no, sin esquema
            file.toString().takeIf { p -> p.all { it.code < 0x100 } }
        }.getOrNull()
    }

    /**
     * Colours are decimal "R,G,B" triples. The output depends only on dark, which lets the
     * comparison in schemeFile skip writes. The inactive header uses the dim colour for its
     * foreground too.
     */
    internal fun scheme(dark: Boolean): String {
        val bg = if (dark) "24,25,28" else "242,244,247"
        val fg = if (dark) "241,242,244" else "31,35,41"
        val dim = if (dark) "162,165,171" else "99,106,116"
        val blue = if (dark) "35,112,212" else "17,100,204"
        val name = if (dark) "1B Mail Dark" else "1B Mail Light"
        return buildString {
            append("[General]\nName=$name\nColorScheme=$name\n\n")
            append("[Colors:Window]\nBackgroundNormal=$bg\nBackgroundAlternate=$bg\nForegroundNormal=$fg\nForegroundInactive=$dim\nDecorationFocus=$blue\nDecorationHover=$blue\n\n")
            append("[Colors:Header]\nBackgroundNormal=$bg\nBackgroundAlternate=$bg\nForegroundNormal=$fg\nForegroundInactive=$dim\nDecorationFocus=$blue\nDecorationHover=$blue\n\n")
            append("[Colors:Header][Inactive]\nBackgroundNormal=$bg\nBackgroundAlternate=$bg\nForegroundNormal=$dim\nForegroundInactive=$dim\nDecorationFocus=$blue\nDecorationHover=$blue\n\n")
            append("[WM]\nactiveBackground=$bg\nactiveBlend=$bg\nactiveForeground=$fg\ninactiveBackground=$bg\ninactiveBlend=$bg\ninactiveForeground=$dim\n")
        }
    }
}
