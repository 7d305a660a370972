/*
 * Builds the appearance part of the settings screen as a composable that turns the stored settings
 * into live Compose state and draws tiles, groups and switches from that snapshot. When a control
 * changes, it launches a coroutine that rewrites the settings through the settings service with a
 * copy-based transform. The service then emits the new values, and that emission recomposes the
 * section, so the controls only show what has been stored. Group gives each tile set a subtitle
 * and a shared row layout.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.WindowDecor
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.settings_aspect
import com.zaldera.mail.ui.resources.settings_aspect_lead
import com.zaldera.mail.ui.resources.settings_density
import com.zaldera.mail.ui.resources.settings_layout
import com.zaldera.mail.ui.resources.settings_message_list
import com.zaldera.mail.ui.resources.settings_opt_avatars
import com.zaldera.mail.ui.resources.settings_opt_conversations
import com.zaldera.mail.ui.resources.settings_opt_conversations_sub
import com.zaldera.mail.ui.resources.settings_opt_focused
import com.zaldera.mail.ui.resources.settings_opt_focused_sub
import com.zaldera.mail.ui.resources.settings_opt_newest
import com.zaldera.mail.ui.resources.settings_opt_newest_sub
import com.zaldera.mail.ui.resources.settings_opt_ribbon
import com.zaldera.mail.ui.resources.settings_opt_ribbon_sub
import com.zaldera.mail.ui.resources.settings_theme
import com.zaldera.mail.ui.resources.settings_theme_auto
import com.zaldera.mail.ui.resources.settings_theme_dark
import com.zaldera.mail.ui.resources.settings_theme_light
import com.zaldera.mail.ui.resources.settings_title_bar
import com.zaldera.mail.ui.resources.settings_title_bar_sub
import com.zaldera.mail.ui.resources.settings_window_controls
import com.zaldera.mail.ui.resources.settings_window_controls_sub
import com.zaldera.mail.ui.theme.AccentGroup
import com.zaldera.mail.ui.theme.ReadingLayoutGroup
import com.zaldera.mail.ui.theme.ReadingTextGroup
import com.zaldera.mail.ui.theme.ThemeInvite
import com.zaldera.mail.ui.theme.ThemePreviewBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// ---------------------------------------------------------------------------------------------------- Aspect --- */

/** Theme, colour, density and the reading layout — how Owl looks and lays out. */
@Composable
fun AspectSection() {
    val services = LocalServices.current
    // The settings stream is collected as Compose state, so every stored change recomposes this
    // section and refreshes each switch and tile from the new snapshot.
    val settings by services.settings.values.collectAsState()
    val scope = rememberCoroutineScope()
    // The edit helper takes an AppSettings receiver transform, such as copy(newestOnTop = v), and
    // hands it to the service's edit lambda on Dispatchers.Default. Because the scope is tied to
    // this composition, edits still pending when the section leaves the screen are cancelled. The
    // tiles receive this helper as the function reference ::edit.
    fun edit(transform: AppSettings.() -> AppSettings) = scope.launch(Dispatchers.Default) {
        services.settings.edit { it.transform() }
    }

    SectionTitle(stringResource(Res.string.settings_aspect), stringResource(Res.string.settings_aspect_lead))

    ThemePreviewBar()

    Group(stringResource(Res.string.settings_theme)) {
        // The light and dark tiles each get a preset and colours taken with best(dark = …) that
        // match their mode. The auto tile gets neither, and its weight is 1.15 against 1 for the
        // other two.
        ThemeTile(stringResource(Res.string.settings_theme_light), ThemePref.LIGHT, settings.theme, ::edit, ThemePref.PinkMist,
            OwlPalettePreset.PinkMist.colors.best(dark = false), weight = 1f)
        ThemeTile(stringResource(Res.string.settings_theme_dark), ThemePref.DARK, settings.theme, ::edit, ThemePref.FrostedGlass,
            OwlPalettePreset.FrostedGlass.colors.best(dark = true), weight = 1f)
        ThemeTile(stringResource(Res.string.settings_theme_auto), ThemePref.SYSTEM, settings.theme, ::edit, weight = 1.15f)
    }

    // AccentGroup and ReadingLayoutGroup receive the current snapshot, while ReadingTextGroup and
    // ThemeInvite receive no arguments.
    AccentGroup(settings)

    ReadingLayoutGroup(settings)

    ReadingTextGroup()

    ThemeInvite()

    Group(stringResource(Res.string.settings_density)) {
        // Both density tiles compare against settings.density and write through the same edit
        // helper.
        DensityTile(DensityPref.COMFORTABLE, settings.density, ::edit, weight = 1f)
        DensityTile(DensityPref.COMMODEST, settings.density, ::edit, weight = 1f)
    }
    TextSizeRow()

    Spacer(Modifier.height(16.dp))
    SubTitle(stringResource(Res.string.settings_message_list))
    ToggleRow(
        FluentIcons.mailMultiple, stringResource(Res.string.settings_opt_conversations), stringResource(Res.string.settings_opt_conversations_sub),
    ) {
        // This switch bypasses the edit helper because it must call threads.invalidateView in the
        // same coroutine, after the settings edit call returns.
        Switch(
            checked = settings.conversationView,
            onCheckedChange = { v -> scope.launch(Dispatchers.Default) { services.settings.edit { it.copy(conversationView = v) }; services.threads.invalidateView() } },
        )
    }
    ToggleRow(
        FluentIcons.arrowSortDownLines, stringResource(Res.string.settings_opt_newest), stringResource(Res.string.settings_opt_newest_sub),
    ) {
        Switch(checked = settings.newestOnTop, onCheckedChange = { v -> edit { copy(newestOnTop = v) } })
    }
    ToggleRow(
        FluentIcons.mailInbox, stringResource(Res.string.settings_opt_focused), stringResource(Res.string.settings_opt_focused_sub),
    ) {
        Switch(checked = settings.focusedInbox, onCheckedChange = { v -> edit { copy(focusedInbox = v) } })
    }
    ToggleRow(FluentIcons.person, stringResource(Res.string.settings_opt_avatars), null) {
        Switch(checked = settings.senderAvatars, onCheckedChange = { v -> edit { copy(senderAvatars = v) } })
    }

    Spacer(Modifier.height(16.dp))
    SubTitle(stringResource(Res.string.settings_layout))
    ToggleRow(
        FluentIcons.ribbon, stringResource(Res.string.settings_opt_ribbon), stringResource(Res.string.settings_opt_ribbon_sub),
    ) {
        Switch(checked = settings.sidebarRibbon, onCheckedChange = { v -> edit { copy(sidebarRibbon = v) } })
    }
    // The row appears only where WindowDecor reports that a system title bar is available.
    if (WindowDecor.systemTitleBarAvailable) {
        ToggleRow(
            FluentIcons.windowMultiple, stringResource(Res.string.settings_title_bar), stringResource(Res.string.settings_title_bar_sub),
        ) {
            // A checked switch means the system title bar is used, so the switch value is inverted
            // before it goes into WindowLook.of. Turning the switch on passes false.
            Switch(checked = WindowDecor.systemTitleBar(settings), onCheckedChange = { v -> edit { copy(windowLook = WindowLook.of(!v)) } })
        }
    }
    // Only when the custom title bar is shown and its buttons are on the right.
    if (!WindowDecor.systemTitleBar(settings) && WindowDecor.buttons.right.isNotEmpty()) {
        ToggleRow(
            FluentIcons.windowMultiple, stringResource(Res.string.settings_window_controls),
            stringResource(Res.string.settings_window_controls_sub),
        ) {
            Switch(
                checked = settings.windowLook == WindowLook.MAC,
                onCheckedChange = { flip -> edit { copy(windowLook = if (flip) WindowLook.MAC else WindowLook.WIN) } },
            )
        }
    }

    // LanguageAndSystemGroup is placed last in the section.
    LanguageAndSystemGroup()
}

/**
 * Group places a subtitle above a full-width row with 12dp gaps between children, top alignment
 * and 22dp of bottom padding to separate it from the next group. The content runs in RowScope, so
 * callers can use row-scoped modifiers on the tiles.
 */
@Composable
private fun Group(title: String, content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    SubTitle(title)
    Row(Modifier.fillMaxWidth().padding(bottom = 22.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { content() }
}
