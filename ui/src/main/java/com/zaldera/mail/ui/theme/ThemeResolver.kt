package com.zaldera.mail.ui.theme

import androidx.compose.ui.graphics.Color
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.designsystem.OneBAccent
import com.zaldera.mail.designsystem.OneBAccents
import com.zaldera.mail.designsystem.OneBPalette

/**
 * Разрешает эффективную тему: для ПРО — из сохранённых настроек; иначе — стандартная тема,
 * перекрытая заданными полями предпросмотра.
 */
object ThemeResolver {
    fun resolve(settings: AppSettings, pro: Boolean, preview: ThemePreview = ThemePreview()): ResolvedTheme {
        // Pro users get their saved settings as they are, and any preview is ignored entirely.
        if (pro) return ResolvedTheme(
            settings.accent, settings.accentTint, settings.readingLayout,
            settings.readingFont, settings.readingMeasure, settings.readingSize,
        )
        val d = ResolvedTheme.Standard
        // Each unset preview field falls back to the standard theme. Previewing is true as soon as
        // any preview field is set, even if it equals the standard value.
        return ResolvedTheme(
            accent = preview.accent ?: d.accent,
            accentTint = preview.accentTint ?: d.accentTint,
            layout = preview.layout ?: d.layout,
            font = preview.font ?: d.font,
            measure = preview.measure ?: d.measure,
            size = preview.size ?: d.size,
            previewing = !preview.isEmpty,
        )
    }

    /** Собирает палитру из разрешённой темы (системный акцент, если доступен; синий-фоллбэк для неизвестного ключа). */
    fun palette(theme: ResolvedTheme, system: Color?): OneBPalette {
        // The system accent needs both the "system" key and a non-null colour. Otherwise the key
        // goes through fromKey, and an unknown key falls back to BLUE.
        return if (theme.accent == SYSTEM_ACCENT && system != null) OneBAccents.fromSystem(system, theme.accentTint)
        else OneBAccents.palette(OneBAccent.fromKey(theme.accent) ?: OneBAccent.BLUE, theme.accentTint)
    }
}
