package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.Density
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.ThemeMode
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_density_compact
import com.zaldera.mail.ui.resources.main_density_normal
import com.zaldera.mail.ui.resources.main_density_roomy
import com.zaldera.mail.ui.resources.settings_theme_dark
import com.zaldera.mail.ui.resources.settings_theme_light
import com.zaldera.mail.ui.resources.settings_theme_system
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource

// Settings section builders: the aspect theme and density option groups,
// a swatch ring drawing helper, and an aspect toggle.

@Composable
private fun AspectThemeOptions(
    rowScope: RowScope, scope: CoroutineScope, s: MailServices, settings: AppSettings,
) {
    // Each card compares against a different ThemeMode, so at most one card shows as selected.
    // Each click copies the settings and changes only the theme.
    rowScope.OptionCard(settings.theme == ThemeMode.LIGHT,
        stringResource(Res.string.settings_theme_light),
        { aspectSectionUpdate(scope, s) { it.copy(theme = ThemeMode.LIGHT) } }) { LightThemePreview() }
    rowScope.OptionCard(settings.theme == ThemeMode.DARK,
        stringResource(Res.string.settings_theme_dark),
        { aspectSectionUpdate(scope, s) { it.copy(theme = ThemeMode.DARK) } }) { DarkThemePreview() }
    rowScope.OptionCard(settings.theme == ThemeMode.SYSTEM,
        stringResource(Res.string.settings_theme_system),
        { aspectSectionUpdate(scope, s) { it.copy(theme = ThemeMode.SYSTEM) } }) { SystemThemePreview() }
}

@Composable
private fun AspectDensityOptions(
    rowScope: RowScope, scope: CoroutineScope, s: MailServices, settings: AppSettings,
) {
    // Density works the same way: one card per Density value, and a click changes only density.
    rowScope.OptionCard(settings.density == Density.COMPACT,
        stringResource(Res.string.main_density_compact),
        { aspectSectionUpdate(scope, s) { it.copy(density = Density.COMPACT) } }) { CompactDensityPreview() }
    rowScope.OptionCard(settings.density == Density.NORMAL,
        stringResource(Res.string.main_density_normal),
        { aspectSectionUpdate(scope, s) { it.copy(density = Density.NORMAL) } }) { NormalDensityPreview() }
    rowScope.OptionCard(settings.density == Density.ROOMY,
        stringResource(Res.string.main_density_roomy),
        { aspectSectionUpdate(scope, s) { it.copy(density = Density.ROOMY) } }) { RoomyDensityPreview() }
}

// Draws a ring just outside the swatch when it is selected.
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawSwatchRing(
    on: Boolean, color: Color,
) {
    // Nothing is drawn when unselected, so an unselected swatch keeps no ring.
    if (on) {
        // The stroke is centred on the radius, so a 2dp ring at 3dp out covers 2dp to 4dp beyond
        // the swatch edge and never overlaps it. A 40dp swatch gets a 23dp radius, drawn from 22dp
        // to 24dp.
        val r = size.minDimension / 2 + 3.dp.toPx()
        drawCircle(color = color, radius = r, style = Stroke(width = 2.dp.toPx()))
    }
}

private fun updateAspectToggle(
    scope: CoroutineScope, s: MailServices, v: Boolean,
) {
    // Only showAvatars changes; copy keeps every other setting as it was.
    aspectSectionUpdate(scope, s) { it.copy(showAvatars = v) }
}
