package com.zaldera.mail.designsystem

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.SystemFont
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle

/**
 * Resuelve qué tipografía del sistema usar según el SO: en Windows, **Segoe UI Variable** con
 * respaldo a `Segoe UI`, usada como fuente del sistema con peso estático por `SystemFont`.
 *
 * En macOS/Linux no se resuelve fuente de sistema para texto y se cae a la fuente incluida (Inter).
 */
internal object PlatformFonts {
    /**
     * Substring match on the lowercased os.name; a missing property becomes an empty string and so
     * counts as not Windows.
     */
    private val windows: Boolean =
        System.getProperty("os.name").orEmpty().lowercase().contains("win")

    /** Resuelve y memoiza los nombres de fuente disponibles según el SO. */
    val resolved: Resolution by lazy { resolve(windows, ::available) }

    /** Familia monoespaciada del sistema, con respaldo a `FontFamily.Monospace`. */
    val monoFamily: FontFamily by lazy {
        val mono = resolved.mono
        if (mono != null) FontFamily(SystemFont(mono, FontWeight.Normal)) else FontFamily.Monospace
    }

    /** ¿Está instalada esta familia? Compara sin distinguir mayúsculas con los nombres de la fuente encontrada. */
    fun available(name: String): Boolean = runCatching {
        // The match may return a typeface of another family, so its names are compared with the
        // requested name; any exception counts as not installed.
        FontMgr.default.matchFamilyStyle(name, FontStyle.NORMAL)
            ?.let { tf -> buildList { add(tf.familyName); addAll(tf.familyNames.map { it.name }) }.any { it.equals(name, ignoreCase = true) } }
            ?: false
    }.getOrDefault(false)

    data class Resolution(
        val text: String?,   // fuente de texto/UI, o null → fuente incluida (Inter)
        val display: String?,// fuente de títulos/display, o null → mismo que text
        val mono: String?,   // fuente monoespaciada, o null → FontFamily.Monospace
        val segoe: Boolean,  // true si se resolvió una fuente Segoe UI para texto
    ) {
        override fun toString(): String =
            "texto=${text ?: "Inter (incluida)"}, t\u00edtulos=${display ?: text ?: "Inter (incluida)"}, mono=${mono ?: "Monospace"}"
    }

    /**
     * Resolución pura a partir de `has`: en Windows prueba los nombres variables del OS
     * (`Segoe UI Variable …`) con respaldo a `Segoe UI`; en macOS/Linux solo resuelve la monoespaciada
     * y deja texto y títulos nulos → fuente incluida (Inter).
     */
    internal fun resolve(windows: Boolean, has: (String) -> Boolean): Resolution {
        // Candidates are tried in order; the first installed one wins, or null if none is.
        val mono = (if (windows) listOf("Cascadia Mono", "Cascadia Code", "Consolas")
        else listOf("JetBrains Mono", "Cascadia Mono", "DejaVu Sans Mono", "Liberation Mono"))
            .firstOrNull(has)

        // Off Windows, text and display stay null so callers fall back to the bundled font.
        if (!windows) return Resolution(null, null, mono, segoe = false)

        // Texto: Segoe UI Variable Text → Segoe UI Variable → Segoe UI.
        val text = listOf("Segoe UI Variable Text", "Segoe UI Variable", "Segoe UI").firstOrNull(has)
        // Títulos/display: variante Display si existe; si no, la misma de texto.
        val display = when (text) {
            // Plain Segoe UI has no Display variant, so it is reused without probing; a Variable
            // text face tries the Display face first and falls back to itself, which has already
            // confirmed.
            null -> null
            "Segoe UI" -> "Segoe UI"
            else -> listOf("Segoe UI Variable Display", text).firstOrNull(has)
        }
        // Every text candidate is a Segoe face, so segoe is true exactly when text resolved.
        return Resolution(text, display, mono, segoe = text != null)
    }
}
