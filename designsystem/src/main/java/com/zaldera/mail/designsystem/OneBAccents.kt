package com.zaldera.mail.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

/**
 * Accent handling:
 *
 *  - [palette] — the palette for a named [OneBAccent], with or without the surface mica tint.
 *  - [fromSystem] — derive every accent token from a system seed colour.
 *
 * Derived colours are contrast-checked through [contrast].
 */
object OneBAccents {

    /** WCAG contrast ratio between two colours, 1..21. */
    fun contrast(a: Color, b: Color): Double {
        // Adding 0.05 keeps the ratio finite for black: white against black gives 1.05 / 0.05 =
        // 21.
        val la = a.luminance() + 0.05
        val lb = b.luminance() + 0.05
        // The larger value is divided by the smaller, so argument order does not matter and the
        // result is never below 1.
        return if (la > lb) la / lb else lb / la
    }

    /**
     * The full palette for [accent]. [OneBAccent.BLUE] returns [OneBPalette.Default] when tinted and
     * the base light/dark colours with the mica wash removed otherwise. Any other accent derives
     * button + text separately.
     */
    fun palette(accent: OneBAccent, tint: Boolean = true): OneBPalette = when {
        accent == OneBAccent.BLUE && tint -> OneBPalette.Default
        accent == OneBAccent.BLUE -> OneBPalette(withoutMica(OneBColors.Light), withoutMica(OneBColors.Dark))
        else -> seeded(
            Color(accent.light), Color(accent.lightText), Color(accent.dark), Color(accent.darkText), tint,
        )
    }

    /**
     * Derive an accent from the OS [seed], used (fully opaque) for all four held values.
     * @param tint dress the surface in the accent (else neutral).
     */
    fun fromSystem(seed: Color, tint: Boolean = true): OneBPalette {
        // Alpha is forced to 1, so every derived token starts from an opaque colour.
        val s = seed.copy(alpha = 1f)
        return seeded(s, s, s, s, tint)
    }

    /** Shared derivation: contrast-fix the four held values, then derive the light and dark colour sets. */
    private fun seeded(
        lightSeed: Color, lightTextSeed: Color, darkSeed: Color, darkTextSeed: Color, tint: Boolean,
    ): OneBPalette {
        val l = OneBColors.Light
        val d = OneBColors.Dark
        // ── Fill role: white text on top must clear 4.5:1, and the fill must reach 3:1 against bgCard. ──
        val lAccent = toward(lightSeed, Color.Black) { c ->
            contrast(Color.White, c) >= 4.5 && contrast(c, l.bgCard) >= 3.0
        }
        // This is computed before lText because the text check must also pass on this 10% wash.
        val lSel = lerp(Color.White, lAccent, 0.10f)
        // ── Text role on bgCard (4.5) AND on its own selected wash (4.5). ──
        val lText = toward(lightTextSeed, Color.Black) { c ->
            contrast(c, l.bgCard) >= 4.5 && contrast(c, lSel) >= 4.5
        }
        // The dark fill is checked only for white-on-fill contrast, not against bgCard.
        val dAccent = toward(darkSeed, Color.Black) { c -> contrast(Color.White, c) >= 4.5 }
        val dSel = lerp(d.bgCard, dAccent, 0.20f)
        // Dark text moves toward white, since it sits on dark surfaces.
        val dText = toward(darkTextSeed, Color.White) { c ->
            contrast(c, d.bgCard) >= 4.5 && contrast(c, dSel) >= 4.5
        }

        return OneBPalette(
            light = deriveLight(lAccent, lText, dText, tint),
            dark = deriveDark(dAccent, dText, lText, tint),
        )
    }

    /** Step from [seed] toward [target] in 2% steps until [ok] passes, for at most 45 steps. */
    internal fun toward(seed: Color, target: Color, ok: (Color) -> Boolean): Color {
        var c = seed
        var i = 0
        // Each step blends from the original seed, not from the previous step. After 45 steps the
        // result is a 90% blend, returned even if ok still fails.
        while (!ok(c) && i < 45) {
            i++
            c = lerp(seed, target, i * 0.02f)
        }
        return c
    }

    /** Derive the light token set from the held values. */
    private fun deriveLight(accent: Color, text: Color, darkText: Color, tint: Boolean) = OneBColors.Light.copy(
        accent = accent,
        accentHover = lerp(accent, Color.Black, 0.12f),
        accentPressed = lerp(accent, Color.Black, 0.24f),
        accentText = text,
        accentTint = lerp(Color.White, accent, 0.08f),
        accentTint2 = lerp(Color.White, accent, 0.15f),
        accentStroke = lerp(Color.White, accent, 0.45f),
        bgSelected = lerp(Color.White, accent, 0.10f),
        bgSelectedHover = lerp(Color.White, accent, 0.15f),
        pin = text,
        micaWash = if (tint) accent.copy(alpha = 0.09f) else Color.Transparent,
        micaWash2 = if (tint) accent.copy(alpha = 0.05f) else Color.Transparent,
    )

    /** Derive the dark token set from the held values. */
    private fun deriveDark(accent: Color, text: Color, lightText: Color, tint: Boolean): OneBColors {
        val app = OneBColors.Dark.bgApp
        val card = OneBColors.Dark.bgCard
        return OneBColors.Dark.copy(
            accent = accent,
            accentHover = lerp(accent, Color.White, 0.12f),
            accentPressed = lerp(accent, Color.Black, 0.20f),
            accentText = text,
            accentTint = lerp(app, accent, 0.16f),
            accentTint2 = lerp(app, accent, 0.26f),
            accentStroke = lerp(app, accent, 0.60f),
            bgSelected = lerp(card, accent, 0.2f),
            bgSelectedHover = lerp(card, accent, 0.26f),
            pin = text,
            micaWash = if (tint) accent.copy(alpha = 0.13f) else Color.Transparent,
            micaWash2 = if (tint) accent.copy(alpha = 0.06f) else Color.Transparent,
        )
    }

    /** Strip the mica wash (used when a preset opts out of the tint). */
    private fun withoutMica(colors: OneBColors): OneBColors = colors.copy(
        micaWash = Color.Transparent,
        micaWash2 = Color.Transparent,
    )
}
