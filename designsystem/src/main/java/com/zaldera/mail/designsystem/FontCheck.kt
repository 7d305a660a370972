/*
 * Prints a font diagnostic: the families PlatformFonts resolved, the number of families in Skia's
 * default font manager, and, for each of seven candidate names, PlatformFonts availability beside
 * Skia's match. Last, it asks Skia for a weight-600 upright face of the resolved text family.
 */
package com.zaldera.mail.designsystem

import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontSlant
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.FontWeight
import org.jetbrains.skia.FontWidth

/** Muestra qué fuentes se resolvieron y cuáles localiza el sistema. */
object FontCheck {
    @JvmStatic
    fun main(args: Array<String>) {
        println("1B Mail · fuentes: ${PlatformFonts.resolved}")
        val fontMgr = FontMgr.default
        println("  familias del sistema: ${fontMgr.familiesCount}")

        // Diagnóstico: ¿se localiza cada familia?
        listOf(
            "Segoe UI Variable Text", "Segoe UI Variable Display", "Segoe UI Variable",
            "Segoe UI", "Cascadia Mono", "Consolas", "Inter",
        ).forEach { name ->
            val family = runCatching {
                // A null match prints "→ null". runCatching turns a thrown exception into its
                // class name and message, so one failing name does not stop the loop.
                fontMgr.matchFamilyStyle(name, FontStyle.NORMAL)
                    ?.let { "→ ${it.familyName} / ${it.familyNames.joinToString { fi -> fi.name }}" }
                    ?: "→ null"
            }.getOrElse { "→ ${it.javaClass.simpleName}: ${it.message}" }
            println("  ${if (PlatformFonts.available(name)) "sí" else "no"}  $name  $family")
        }

        // Skipped when no text family was resolved.
        PlatformFonts.resolved.text?.let { family ->
            val semi = runCatching {
                fontMgr.matchFamilyStyle(
                    family,
                    FontStyle(FontWeight(600), FontWidth(5), FontSlant.UPRIGHT),
                )
            }.getOrNull()
            // Prints null when the lookup threw or found nothing.
            println("  600 de $family → peso ${semi?.fontStyle?.weight}")
        }
    }
}
