package com.zaldera.mail.ui.theme

import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.ReadingFont
import com.zaldera.mail.core.api.ReadingLayout
import com.zaldera.mail.core.api.ReadingMeasure
import com.zaldera.mail.core.api.ReadingPanePosition
import com.zaldera.mail.core.api.ReadingSize
import com.zaldera.mail.designsystem.OneBAccent

/**
 * The Theme-screen control changes: the pure mutations of (settings, preview) behind each control.
 *
 * With Pro the change is stored in the settings; otherwise only the preview changes, and a control
 * resting at its default clears its preview value.
 */
internal object ThemeChoices {

    /** Accent colour. */
    fun accent(key: String, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(themedColour = key), p)
        else if (key == OneBAccent.BLUE.key) ThemeChange(s, p.copy(accent = null))
        else ThemeChange(s, p.copy(accent = key, pickedBy = PreviewItem.Accent(key)))

    /** Whether inboxes carry colour tint. */
    fun tint(on: Boolean, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(tintInboxes = on), p)
        else ThemeChange(s, p.copy(coloured = if (on) null else false, pickedBy = PreviewItem.Tint))

    /** Reading-pane position. Always stored; clears any layout preview. */
    fun pane(pos: ReadingPanePosition, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        ThemeChange(
            s.copy(readingPane = pos, readingLayout = if (pro) ReadingLayout.STANDARD else s.readingLayout),
            p.copy(readingLayout = null),
        )

    /** Reading layout (Pro). */
    fun layout(layout: ReadingLayout, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(readingLayout = layout), p)
        else if (layout == ReadingLayout.STANDARD) ThemeChange(s, p.copy(readingLayout = null))
        else ThemeChange(s, p.copy(readingLayout = layout, pickedBy = PreviewItem.Layout(layout)))

    /** Reading-text font (Pro). */
    fun font(f: ReadingFont, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(readingFont = f), p)
        else ThemeChange(s, p.copy(readingFont = if (f == ReadingFont.SANS) null else f, pickedBy = PreviewItem.ReadingText))

    /** Reading-text measure (Pro). */
    fun measure(m: ReadingMeasure, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(readingMeasure = m), p)
        else ThemeChange(s, p.copy(readingMeasure = if (m == ReadingMeasure.COMFORTABLE) null else m, pickedBy = PreviewItem.ReadingText))

    /** Reading-text size (Pro). */
    fun size(z: ReadingSize, pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange =
        if (pro) ThemeChange(s.copy(readingSize = z), p)
        else ThemeChange(s, p.copy(readingSize = if (z == ReadingSize.M) null else z, pickedBy = PreviewItem.ReadingText))

    /** A brand-new, empty preview. */
    fun endPreview(): ThemePreview = ThemePreview()
}
