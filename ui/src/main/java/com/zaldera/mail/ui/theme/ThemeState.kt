package com.zaldera.mail.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.api.ReadingFont
import com.zaldera.mail.core.api.ReadingLayout
import com.zaldera.mail.core.api.ReadingMeasure
import com.zaldera.mail.core.api.ReadingSize
import com.zaldera.mail.designsystem.OneBAccent
import com.zaldera.mail.designsystem.OneBDimens
import com.zaldera.mail.ui.common.proAllowed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Compose side of the theme engine: the [LocalResolvedTheme] every composable reads, the folder dock
 * switch, the system accent, the preview revert on settings close, and the system-property override
 * hook. The pure model lives in [ThemeResolver]; the live preview lives in [ThemeSession].
 */

val LocalResolvedTheme: ProvidableCompositionLocal<ResolvedTheme> = compositionLocalOf { ResolvedTheme.Standard }

/** When the settings dialog closes, any un-committed preview is reverted, so a theme tried but never
 *  applied never lingers. */
@Composable
fun EndPreviewOnSettingsClose(settingsOpen: Boolean) {
    // A plain array rather than state, so recording the last value never triggers recomposition
    // yet survives it.
    val wasOpen = remember { booleanArrayOf(false) }
    SideEffect {
        // Fires only on the open-to-closed transition, and only when a preview exists, so closed
        // compositions never reassign the preview.
        if (wasOpen[0] && !settingsOpen && !ThemeSession.preview.isEmpty) {
            ThemeSession.preview = ThemeChoices.endPreview()
        }
        // Recorded after the check, so the next run compares against this composition's value.
        wasOpen[0] = settingsOpen
    }
}

@Composable fun rememberThemePro(): Boolean = proAllowed(ProFeature.THEMES)

@Composable fun rememberResolvedTheme(settings: AppSettings): ResolvedTheme =
    ThemeResolver.resolve(settings, rememberThemePro(), ThemeSession.preview)

/**
 * The host OS accent as a color, or null outside the System accent. Probed on the IO dispatcher
 * whenever the System accent is selected - never per frame.
 */
@Composable
fun rememberSystemAccent(theme: ResolvedTheme): Color? {
    val wanted = theme.accent == SYSTEM_ACCENT
    // Keyed on wanted, so the probe restarts only when the System accent is selected or
    // deselected, not when other theme fields change.
    return produceState<Color?>(null, wanted) {
        if (wanted) value = withContext(Dispatchers.IO) { SystemAccent.detect() }
    }.value
}

/**
 * Whether the folder rail is docked open. A user setting normally; in [ReadingLayout.FOCUS] the
 * session's transient dock state instead, and the docked setting is left exactly as the user set it.
 */
fun foldersVisible(settings: AppSettings, theme: ResolvedTheme): Boolean =
    if (theme.layout == ReadingLayout.FOCUS) ThemeSession.focusFoldersOpen else settings.folderPaneVisible

suspend fun toggleFolders(services: MailServices, theme: ResolvedTheme) {
    if (theme.layout == ReadingLayout.FOCUS) {
        // Transient: never write the setting, so leaving focus leaves the user untouched.
        ThemeSession.focusFoldersOpen = !ThemeSession.focusFoldersOpen
        return
    }
    services.settings.update { it.copy(folderPaneVisible = !it.folderPaneVisible) }
}

/**
 * Applies optional `-Donebmail.<knob>` system properties as theme changes, each through
 * [applyThemeChange]. Every knob is a no-op when absent or unrecognised.
 *
 *   -Donebmail.accent=<key>           an accent key, or system
 *   -Donebmail.accentTint=<bool>      soft surfaces steeped in the accent
 *   -Donebmail.layout=<name>          standard|focus|table
 *   -Donebmail.readingFont=<name>     sans|serif
 *   -Donebmail.readingSize=<name>     a reading size name
 *   -Donebmail.readingMeasure=<name>  comfortable|full
 */
suspend fun applyThemeOverrides(services: MailServices, pro: Boolean) {
    // An unknown accent key is dropped, leaving that knob a no-op.
    val accent = themeOverride("accent")?.takeIf { it == SYSTEM_ACCENT || OneBAccent.fromKey(it) != null }
    val layout = when (themeOverride("layout")) {
        "standard" -> ReadingLayout.STANDARD
        "focus" -> ReadingLayout.FOCUS
        "table" -> ReadingLayout.TABLE
        else -> null
    }
    val font = when (themeOverride("readingFont")) {
        "sans" -> ReadingFont.SANS
        "serif" -> ReadingFont.SERIF
        else -> null
    }
    // Matched against enum names ignoring case, so any size name works without its own branch.
    val size = themeOverride("readingSize")?.let { s -> ReadingSize.entries.firstOrNull { it.name.equals(s, true) } }
    val measure = when (themeOverride("readingMeasure")) {
        "comfortable" -> ReadingMeasure.COMFORTABLE
        "full" -> ReadingMeasure.FULL
        else -> null
    }
    // Only true or false count; anything else leaves the tint unchanged.
    val tint = themeOverride("accentTint")?.toBooleanStrictOrNull()
    // With no knob set, settings are never touched.
    if (accent == null && layout == null && font == null && size == null && measure == null && tint == null) return
    // Applied in order, each derived from the result of the ones before it.
    listOfNotNull<((AppSettings, ThemePreview) -> ThemeChange)>(
        tint?.let { v -> { s, pv -> ThemeChoices.tint(v, pro, s, pv) } },
        layout?.let { v -> { s, pv -> ThemeChoices.layout(v, pro, s, pv) } },
        font?.let { v -> { s, pv -> ThemeChoices.font(v, pro, s, pv) } },
        size?.let { v -> { s, pv -> ThemeChoices.size(v, pro, s, pv) } },
        measure?.let { v -> { s, pv -> ThemeChoices.measure(v, pro, s, pv) } },
        accent?.let { v -> { s, pv -> ThemeChoices.accent(v, pro, s, pv) } },
    ).forEach { applyThemeChange(services, it) }
}

/** Thread a [change] through as a consecutive immediate edit: preview plus its settings together. */
suspend fun applyThemeChange(
    services: MailServices,
    change: (AppSettings, ThemePreview) -> ThemeChange,
) {
    // Captured once so the preview and the settings are both derived from the same prior preview.
    val before = ThemeSession.preview
    val current = services.settings.values.value
    ThemeSession.preview = change(current, before).preview
    // The change runs a second time against the latest settings inside update, so it must give the
    // same result for the same inputs.
    services.settings.update { change(it, before).settings }
}

/** Reading max-line, scaled by the reading size and disabled by the full-width measure. */
@Composable
fun readingMaxLine() =
    ReadingText.of(LocalResolvedTheme.current).run {
        // A font size of 18 gives 18 / 15 = 1.2 times the base max line; 15 leaves it unchanged.
        if (fullWidth) Dp.Infinity else OneBDimens.readingMaxLine * (fontSize / 15f)
    }

/**
 * Lowercased so knob values match case-insensitively, and a blank value counts as absent.
 */
private fun themeOverride(name: String): String? =
    System.getProperty("onebmail.$name")?.lowercase()?.takeIf { it.isNotBlank() }
