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
     * For free users, BLUE clears the preview accent and leaves `shown` untouched rather than
     * previewing it.
     */
    fun accent(key: String, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(accentKey = key), p)
        else if (key == OneBAccent.BLUE.key) ThemeChange(s, p.copy(accentKey = null))
        else ThemeChange(s, p.copy(accentKey = key, shown = PreviewItem.Accent(key)))

    /**
     * For free users, turning tint on clears the preview override (null) while turning it off
     * forces false. Either way the tint preview is shown.
     */
    fun tint(on: Boolean, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(tintSurfaces = on), p)
        else ThemeChange(s, p.copy(tintSurfaces = if (on) null else false, shown = PreviewItem.Tint))

    /**
     * Position is saved for every user, but only pro resets the layout to STANDARD. Both paths
     * drop any forced layout preview.
     */
    fun pane(pos: ReadingPanePosition, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        ThemeChange(s.copy(readingPanePosition = pos,
            readingLayout = if (pro) ReadingLayout.STANDARD else s.readingLayout), p.copy(forcedLayout = null))

    /**
     * For free users, STANDARD clears the forced layout instead of previewing it.
     */
    fun layout(layout: ReadingLayout, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(readingLayout = layout), p)
        else if (layout == ReadingLayout.STANDARD) ThemeChange(s, p.copy(forcedLayout = null))
        else ThemeChange(s, p.copy(forcedLayout = layout, shown = PreviewItem.Layout(layout)))

    /**
     * SANS, COMFORTABLE and M below are stored as null, meaning nothing forced.
     */
    fun font(f: ReadingFont, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(readingFont = f), p)
        else ThemeChange(s, p.copy(forcedFont = f.takeIf { it != ReadingFont.SANS },
            shown = PreviewItem.ReadingText))
    fun measure(m: ReadingMeasure, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(readingMeasure = m), p)
        else ThemeChange(s, p.copy(forcedMeasure = m.takeIf { it != ReadingMeasure.COMFORTABLE },
            shown = PreviewItem.ReadingText))
    fun size(z: ReadingSize, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(readingSize = z), p)
        else ThemeChange(s, p.copy(forcedSize = z.takeIf { it != ReadingSize.M },
            shown = PreviewItem.ReadingText))

    /** Empty preview with nothing forced or shown. */
    fun endPreview(): ThemePreview = ThemePreview()
}
