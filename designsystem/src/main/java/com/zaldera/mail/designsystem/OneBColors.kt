/*
 * Holds one theme's color tokens as an immutable value, with two fixed palettes (Light and Dark)
 * built in the companion. Account and avatar colors come from lists in the palette: accounts are
 * picked by an ordinal that wraps, and avatars by a hash of a name. The companion's lerp blends
 * two palettes field by field into a new instance. The mica wash fields may be left Unspecified;
 * lerp resolves each Unspecified side to defaultMica for that side's isDark before blending. The
 * Dark avatar tiles are computed from the Light tiles rather than listed.
 */
package com.zaldera.mail.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * The full OneB color token set, with a light palette and a dark palette.
 */
@Immutable
data class OneBColors(
    val isDark: Boolean,

    // ── Accent ────────────────────────────────────────────────────────────
    val accent: Color,
    val accentHover: Color,
    val accentPressed: Color,
    val accentText: Color,
    val accentTint: Color,
    val accentTint2: Color,
    val accentStroke: Color,
    val onAccent: Color,

    // ── Surfaces ──────────────────────────────────────────────────────────
    val bgApp: Color,
    val bgCard: Color,
    val bgSubtle: Color,
    val bgHover: Color,
    val bgPressed: Color,
    val bgSelected: Color,
    val bgSelectedHover: Color,

    // ── Strokes ───────────────────────────────────────────────────────────
    val stroke: Color,
    val strokeSubtle: Color,
    val strokeStrong: Color,
    val strokeInputBottom: Color,

    // ── Text ──────────────────────────────────────────────────────────────
    val text: Color,
    val text2: Color,
    val text3: Color,
    val text4: Color,
    val textDisabled: Color,

    // ── Semantic ──────────────────────────────────────────────────────────
    val danger: Color,
    val dangerTint: Color,
    val success: Color,
    val successTint: Color,
    val warning: Color,
    val warningTint: Color,
    val flag: Color,
    val pin: Color,

    // ── Surfaces specials ─────────────────────────────────────────────────
    val scrim: Color,
    val shadow: Color,
    val bgInput: Color,
    val bgControl: Color,

    // ── Category chips ────────────────────────────────────────────────────
    val catBg: Color,
    val catStroke: Color,
    val catText: Color,

    // ── Toast ─────────────────────────────────────────────────────────────
    val toastBg: Color,
    val toastText: Color,
    val toastLink: Color,

    // ── Data viz ──────────────────────────────────────────────────────────
    /** Up to 8 account identity colors. */
    val accountColors: List<Color>,
    /** 9 avatar background / text pairs. */
    val avatarColors: List<Pair<Color, Color>>,

    // ── Mica wash tokens ──────────────────────────────────────────────────
    /** Primary mica wash tint. [Color.Unspecified] = built-in default. */
    val micaWash: Color = Color.Unspecified,
    /** Secondary mica wash tint. [Color.Unspecified] = built-in default. */
    val micaWash2: Color = Color.Unspecified,
) {
    /**
     * Stable account color by ordinal (wraps after 8).
     */
    fun account(ordinal: Int): Color = accountColors[ordinal.mod(accountColors.size)]

    /**
     * Deterministic avatar fallback colors for an account/sender, by a stable
     * string hash.
     */
    fun avatar(name: String): Pair<Color, Color> {
        // The hash starts at 0, so an empty name always maps to tile 0. The list must be
        // non-empty, because the modulo on the next line throws when the size is zero.
        var h = 0L
        // Each step is h = h * 31 + UTF-16 code unit, masked to the low 32 bits. This keeps h
        // between 0 and 2^32 − 1, so the Long product never overflows and the remainder below is
        // never negative. Example: for "ab", 'a' (97) gives h = 97, then 'b' (98) gives 97 * 31 +
        // 98 = 3105.
        for (c in name) h = (h * 31 + c.code) and 0xFFFFFFFFL
        // Example: 3105 % 9 = 0, so "ab" gets the first tile pair. The same string always yields
        // the same index as long as the list size is unchanged.
        return avatarColors[(h % avatarColors.size).toInt()]
    }

    /**
     * Property initializers here run top to bottom. avatarLight must stay above Light and Dark,
     * because both read it while they are built; Dark also maps it to derive its tiles. Moved
     * below them, it would still be null when those palettes are constructed.
     */
    companion object {
        /** The 9 avatar tiles, Light set (pairs: background, text). */
        private val avatarLight = listOf(
            0xFFFDE7E9u to 0xFFA4262Cu,
            0xFFFDEFE3u to 0xFF8A3707u,
            0xFFF3F6E1u to 0xFF5B6A12u,
            0xFFE3F4E7u to 0xFF0E700Eu,
            0xFFDFF4F3u to 0xFF006666u,
            0xFFE6F0FBu to 0xFF0F548Cu,
            0xFFEFE6FCu to 0xFF5C2E91u,
            0xFFFCE6F2u to 0xFF9B1D6Au,
            0xFFE8EEF2u to 0xFF3A5161u,
        ).map { (bg, fg) -> Color(bg.toLong()) to Color(fg.toLong()) }

        /** Light palette. */
        val Light = OneBColors(
            isDark = false,

            accent = Color(0xFF1164CC),
            accentHover = Color(0xFF0E57B3),
            accentPressed = Color(0xFF0B4A99),
            accentText = Color(0xFF0F5EC2),
            accentTint = Color(0xFFEBF3FD),
            accentTint2 = Color(0xFFDCEAFB),
            accentStroke = Color(0xFF9DC2F0),
            onAccent = Color.White,

            bgApp = Color(0xFFF2F4F7),
            bgCard = Color(0xFFFFFFFF),
            bgSubtle = Color(0xFFF7F8FA),
            bgHover = Color(0xFFF2F3F5),
            bgPressed = Color(0xFFE9EBEE),
            bgSelected = Color(0xFFE6F0FC),
            bgSelectedHover = Color(0xFFDBE9FB),

            stroke = Color(0xFFDCDFE4),
            strokeSubtle = Color(0xFFE9EBEF),
            strokeStrong = Color(0xFFB9BEC6),
            strokeInputBottom = Color(0xFF8A9099),

            text = Color(0xFF1F2329),
            text2 = Color(0xFF3D434B),
            text3 = Color(0xFF636A74),
            text4 = Color(0xFF8B919A),
            textDisabled = Color(0xFFB4B9C0),

            danger = Color(0xFFC42B1C),
            dangerTint = Color(0xFFFDE7E9),
            success = Color(0xFF107C41),
            successTint = Color(0xFFE3F4E9),
            warning = Color(0xFF9D5D00),
            warningTint = Color(0xFFFFF4CE),
            flag = Color(0xFFC42B1C),
            pin = Color(0xFF0F5EC2),

            scrim = Color(20, 24, 31, 96),
            shadow = Color.Black,
            bgInput = Color.White,
            bgControl = Color.White,

            catBg = Color(0xFFFFF1D6),
            catStroke = Color(0xFFF3D08A),
            catText = Color(0xFF7A4B00),

            toastBg = Color(0xFF2B2D31),
            toastText = Color(0xFFF2F3F5),
            toastLink = Color(0xFF7DB8FF),

            accountColors = listOf(
                0xFF6B57E0, 0xFFDB5A2E, 0xFF16915F, 0xFF1164CC,
                0xFFC2399B, 0xFFC69A00, 0xFF0E8A92, 0xFF5E6B7A,
            ).map { Color(it) },
            avatarColors = avatarLight,
        )

        /** Dark palette; its avatar tiles are derived from the light set. */
        val Dark = OneBColors(
            isDark = true,

            accent = Color(0xFF2370D4),
            accentHover = Color(0xFF2C7BE0),
            accentPressed = Color(0xFF1C62BC),
            accentText = Color(0xFF6BB0FF),
            accentTint = Color(0xFF1C2B40),
            accentTint2 = Color(0xFF223754),
            accentStroke = Color(0xFF3F6FA8),
            onAccent = Color.White,

            bgApp = Color(0xFF18191C),
            bgCard = Color(0xFF232427),
            bgSubtle = Color(0xFF1E1F22),
            bgHover = Color(0xFF2C2D31),
            bgPressed = Color(0xFF323338),
            bgSelected = Color(0xFF1F3047),
            bgSelectedHover = Color(0xFF243852),

            stroke = Color(0xFF36383D),
            strokeSubtle = Color(0xFF2E3034),
            strokeStrong = Color(0xFF55585E),
            strokeInputBottom = Color(0xFF8A8E96),

            text = Color(0xFFF1F2F4),
            text2 = Color(0xFFD0D2D6),
            text3 = Color(0xFFA2A5AB),
            text4 = Color(0xFF7F838A),
            textDisabled = Color(0xFF5C5F65),

            danger = Color(0xFFFF7A6E),
            dangerTint = Color(0xFF3B1F1D),
            success = Color(0xFF5AD08A),
            successTint = Color(0xFF16301F),
            warning = Color(0xFFF2C05C),
            warningTint = Color(0xFF352A14),
            flag = Color(0xFFFF7A6E),
            pin = Color(0xFF6BB0FF),

            scrim = Color(0, 0, 0, 140),
            shadow = Color.Black,
            bgInput = Color(0xFF1B1C1F),
            bgControl = Color(0xFF2B2C30),

            catBg = Color(0xFF3A2C10),
            catStroke = Color(0xFF6B5520),
            catText = Color(0xFFF5D58E),

            toastBg = Color(0xFFF2F3F5),
            toastText = Color(0xFF1F2329),
            toastLink = Color(0xFF0F5EC2),

            accountColors = listOf(
                0xFF9C8CFF, 0xFFFF8B62, 0xFF3FCB8E, 0xFF5AA2F5,
                0xFFE46CC0, 0xFFE3BC3A, 0xFF3FBCC4, 0xFF94A1B2,
            ).map { Color(it) },
            avatarColors = avatarLight.map { (bg, fg) ->
                lerp(Color(0xFF141518), fg, 0.60f) to lerp(Color.White, bg, 0.92f)
            },
        )

        /**
         * Interpolates two palettes.
         * The binary [isDark] flag snaps at the halfway point; everything else
         * is a continuous per-channel blend.
         */
        fun lerp(a: OneBColors, b: OneBColors, t: Float): OneBColors {
            // Out-of-range t is clamped by returning an endpoint as it is, so no color is blended
            // and a or b comes back with its mica fields untouched, Unspecified included. For
            // example, t = -0.2 returns a and t = 1.3 returns b.
            if (t <= 0f) return a
            // With this check, t = 1 returns b itself rather than a freshly built copy. Every t
            // strictly between 0 and 1 falls through to the per-field blend below.
            if (t >= 1f) return b
            // Inside this helper, the call with two Colors resolves to the Compose Color lerp by
            // overload, not back to this palette lerp. The helper captures t so that every field
            // below uses the same fraction.
            fun c(x: Color, y: Color) = lerp(x, y, t)
            // isDark uses a strict < 0.5, so t = 0.5 already takes b's flag. The two zip calls
            // stop at the shorter list: if one palette had 8 account colors and the other 6, the
            // result would have 6. Light and Dark both supply 8 account colors and 9 avatar pairs.
            // Each avatar pair blends its background and text parts separately.
            return OneBColors(
                isDark = if (t < 0.5f) a.isDark else b.isDark,
                accent = c(a.accent, b.accent),
                accentHover = c(a.accentHover, b.accentHover),
                accentPressed = c(a.accentPressed, b.accentPressed),
                accentText = c(a.accentText, b.accentText),
                accentTint = c(a.accentTint, b.accentTint),
                accentTint2 = c(a.accentTint2, b.accentTint2),
                accentStroke = c(a.accentStroke, b.accentStroke),
                onAccent = c(a.onAccent, b.onAccent),
                bgApp = c(a.bgApp, b.bgApp),
                bgCard = c(a.bgCard, b.bgCard),
                bgSubtle = c(a.bgSubtle, b.bgSubtle),
                bgHover = c(a.bgHover, b.bgHover),
                bgPressed = c(a.bgPressed, b.bgPressed),
                bgSelected = c(a.bgSelected, b.bgSelected),
                bgSelectedHover = c(a.bgSelectedHover, b.bgSelectedHover),
                stroke = c(a.stroke, b.stroke),
                strokeSubtle = c(a.strokeSubtle, b.strokeSubtle),
                strokeStrong = c(a.strokeStrong, b.strokeStrong),
                strokeInputBottom = c(a.strokeInputBottom, b.strokeInputBottom),
                text = c(a.text, b.text),
                text2 = c(a.text2, b.text2),
                text3 = c(a.text3, b.text3),
                text4 = c(a.text4, b.text4),
                textDisabled = c(a.textDisabled, b.textDisabled),
                danger = c(a.danger, b.danger),
                dangerTint = c(a.dangerTint, b.dangerTint),
                success = c(a.success, b.success),
                successTint = c(a.successTint, b.successTint),
                warning = c(a.warning, b.warning),
                warningTint = c(a.warningTint, b.warningTint),
                flag = c(a.flag, b.flag),
                pin = c(a.pin, b.pin),
                scrim = c(a.scrim, b.scrim),
                shadow = c(a.shadow, b.shadow),
                bgInput = c(a.bgInput, b.bgInput),
                bgControl = c(a.bgControl, b.bgControl),
                catBg = c(a.catBg, b.catBg),
                catStroke = c(a.catStroke, b.catStroke),
                catText = c(a.catText, b.catText),
                toastBg = c(a.toastBg, b.toastBg),
                toastText = c(a.toastText, b.toastText),
                toastLink = c(a.toastLink, b.toastLink),
                accountColors = a.accountColors.zip(b.accountColors) { x, y -> c(x, y) },
                avatarColors = a.avatarColors.zip(b.avatarColors) { x, y ->
                    c(x.first, y.first) to c(x.second, y.second)
                },
                micaWash = mica(a.micaWash, b.micaWash, a.isDark, b.isDark, first = true, t),
                micaWash2 = mica(a.micaWash2, b.micaWash2, a.isDark, b.isDark, first = false, t),
            )
        }

        /**
         * The built-in mica wash defaults (brand tints at 8.5% /
         * 5% alpha, dark at 13%/6%).
         */
        fun defaultMica(dark: Boolean, first: Boolean): Color =
            if (first && dark) Color(0x23, 0x70, 0xD4).copy(alpha = 0.13f)
            else if (first) Color(0x11, 0x64, 0xCC).copy(alpha = 0.085f)
            else if (dark) Color(0x78, 0x64, 0xFF).copy(alpha = 0.06f)
            else Color(0x6B, 0x57, 0xE0).copy(alpha = 0.05f)

        /**
         * Mica wash blend for [lerp]: Unspecified sides resolve to the
         * built-in defaults before blending; if both sides are Unspecified,
         * the result stays Unspecified.
         */
        private fun mica(a: Color, b: Color, aDark: Boolean, bDark: Boolean, first: Boolean, t: Float): Color {
            // If both sides are Unspecified, the result stays Unspecified and no default is baked
            // in. The blended palette then keeps meaning "built-in default", to be resolved later
            // against its own snapped isDark.
            if (a == Color.Unspecified && b == Color.Unspecified) return Color.Unspecified
            // Each side resolves with its own dark flag, so a light palette's missing tint becomes
            // the light default even when it is blended toward a dark one. Example: for a light
            // first wash that is Unspecified, this becomes 0x1164CC at alpha 0.085.
            val ra = if (a == Color.Unspecified) defaultMica(aDark, first) else a
            // Resolved the same way with b's dark flag. Example: for a dark first wash that is
            // Unspecified, this becomes 0x2370D4 at alpha 0.13. The first flag selects the primary
            // or secondary default, matching micaWash or micaWash2 in the caller.
            val rb = if (b == Color.Unspecified) defaultMica(bDark, first) else b
            // Both sides are now concrete, so the wash changes smoothly with t instead of jumping
            // at 0.5 the way isDark does. For light to dark with both first washes Unspecified, t
            // = 0.5 lands between the 0.085 and 0.13 alpha defaults.
            return lerp(ra, rb, t)
        }
    }
}
