package com.zaldera.mail.designsystem

import androidx.compose.ui.graphics.Color
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ThemeTest {

    @Test
    fun `interaction blend moves from rest to hover to pressed`() {
        val rest = Color.White
        val hover = Color.Gray
        val pressed = Color.Black
        assertEquals(rest, InteractionFractions(0f, 0f, false, false).blend(rest, hover, pressed))
        assertEquals(hover, InteractionFractions(1f, 0f, false, true).blend(rest, hover, pressed))
        assertEquals(pressed, InteractionFractions(1f, 1f, false, true).blend(rest, hover, pressed))
    }

    @Test
    fun `palette cross-fade keeps the ends and snaps isDark at half way`() {
        val light = OneBColors.Light
        val dark = OneBColors.Dark
        assertSame(light, OneBColors.lerp(light, dark, 0f))
        assertSame(dark, OneBColors.lerp(light, dark, 1.5f))
        assertEquals(false, OneBColors.lerp(light, dark, 0.49f).isDark)
        assertEquals(true, OneBColors.lerp(light, dark, 0.5f).isDark)
        // Unset mica washes on both sides stay unset; a set side fades toward the default tint.
        assertEquals(Color.Unspecified, OneBColors.lerp(light, dark, 0.5f).micaWash)
        val tinted = light.copy(micaWash = Color.Red)
        assertTrue(OneBColors.lerp(tinted, dark, 0.5f).micaWash != Color.Unspecified)
    }

    @Test
    fun `light and dark tokens and accent palettes keep readable contrast`() {
        assertEquals(false, OneBPalette.Default.light.isDark)
        assertEquals(true, OneBPalette.Default.dark.isDark)
        assertSame(OneBPalette.Default, OneBAccents.palette(OneBAccent.BLUE))
        for (accent in OneBAccent.entries) {
            val p = OneBAccents.palette(accent)
            assertTrue(OneBAccents.contrast(Color.White, p.light.accent) >= 4.5, "$accent light fill")
            assertTrue(OneBAccents.contrast(p.light.accentText, p.light.bgCard) >= 4.5, "$accent light text")
            assertTrue(OneBAccents.contrast(p.dark.accentText, p.dark.bgCard) >= 4.5, "$accent dark text")
        }
        // Without the tint the surface wash is gone.
        assertEquals(0f, OneBAccents.palette(OneBAccent.EMBER, tint = false).light.micaWash.alpha)
        assertTrue(OneBAccents.contrast(Color.White, OneBAccents.fromSystem(Color(0xFFFFEB3B)).light.accent) >= 4.5)
    }

    @Test
    fun `platform fonts resolve segoe only on windows`() {
        val linux = PlatformFonts.resolve(false) { it == "DejaVu Sans Mono" }
        assertNull(linux.text)
        assertEquals("DejaVu Sans Mono", linux.mono)
        val win = PlatformFonts.resolve(true) { it == "Segoe UI" || it == "Consolas" }
        assertEquals("Segoe UI", win.text)
        assertEquals("Segoe UI", win.display)
        assertEquals("Consolas", win.mono)
        assertTrue(win.segoe)
    }
}
