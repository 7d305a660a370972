package com.zaldera.mail.ui.theme

import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.ReadingFont
import com.zaldera.mail.core.api.ReadingLayout
import com.zaldera.mail.core.api.ReadingMeasure
import com.zaldera.mail.core.api.ReadingPanePosition
import com.zaldera.mail.core.api.ReadingSize
import com.zaldera.mail.designsystem.OneBAccent

/**
 * Pure mapping from a theme control's change to the settings to persist plus the preview state.
 * Pro users get the chosen value saved; free users keep their settings and only see it as a preview.
 */
object ThemeChoices {
    /**
     * For free users, BLUE clears the preview accent and leaves `last` untouched rather than
     * previewing it.
     */
    fun accent(key: String, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(accent = key), p)
        else if (key == OneBAccent.BLUE.key) ThemeChange(s, p.copy(accent = null))
        else ThemeChange(s, p.copy(accent = key, last = PreviewItem.Accent(key)))

    /**
     * For free users, turning tint on clears the preview override (null) while turning it off
     * forces false. Either way the tint preview is shown.
     */
    fun tint(on: Boolean, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(accentTint = on), p)
        else ThemeChange(s, p.copy(accentTint = if (on) null else false, last = PreviewItem.Tint))

    /**
     * Position is saved for every user, but only pro resets the layout to STANDARD. Both paths
     * drop any forced layout preview.
     */
    fun pane(pos: ReadingPanePosition, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        ThemeChange(s.copy(readingPane = pos,
            readingLayout = if (pro) ReadingLayout.STANDARD else s.readingLayout), p.copy(layout = null))

    /**
     * For free users, STANDARD clears the forced layout instead of previewing it.
     */
    fun layout(layout: ReadingLayout, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(readingLayout = layout), p)
        else if (layout == ReadingLayout.STANDARD) ThemeChange(s, p.copy(layout = null))
        else ThemeChange(s, p.copy(layout = layout, last = PreviewItem.Layout(layout)))

    /**
     * SANS, COMFORTABLE and M below are stored as null, meaning nothing forced.
     */
    fun font(f: ReadingFont, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(readingFont = f), p)
        else ThemeChange(s, p.copy(font = f.takeIf { it != ReadingFont.SANS },
            last = PreviewItem.ReadingText))
    fun measure(m: ReadingMeasure, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(readingMeasure = m), p)
        else ThemeChange(s, p.copy(measure = m.takeIf { it != ReadingMeasure.COMFORTABLE },
            last = PreviewItem.ReadingText))
    fun size(z: ReadingSize, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(readingSize = z), p)
        else ThemeChange(s, p.copy(size = z.takeIf { it != ReadingSize.M },
            last = PreviewItem.ReadingText))

    /** Empty preview with nothing forced or shown. */
    fun endPreview(): ThemePreview = ThemePreview()
}
