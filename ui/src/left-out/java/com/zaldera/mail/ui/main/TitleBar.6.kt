/*
 * Draws the main window's title bar as a full-width row over the bg0 colour and hands its slots to
 * TitleLayout, using the chrome's left padding and an empty left slot. The centre holds the search
 * box, and the right side holds sync, theme, settings, avatar and caption buttons. The minimal
 * flag strips the search, sync and avatar parts. The collected settings choose the caption button
 * style, and the remembered coroutine scope runs the suspend calls that clicks trigger.
 */
package com.zaldera.mail.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.WindowControlsStyle
import com.zaldera.mail.designsystem.LocalOneBColors
import com.zaldera.mail.designsystem.OneBDimens
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.WindowControlsKind
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.WindowChrome
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_tip_settings
import com.zaldera.mail.ui.resources.main_tip_theme_dark
import com.zaldera.mail.ui.resources.main_tip_theme_light
import com.zaldera.mail.ui.settings.SettingsSection
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun TitleBar(
    chrome: WindowChrome,
    state: MainState,
    context: String,
    searchFocus: FocusRequester,
    minimal: Boolean = false,
) {
    val services = LocalServices.current
    val colors = LocalOneBColors.current
    // Collected as Compose state, so a change to the windowControls setting recomposes the bar
    // with the matching caption style.
    val settings by services.settings.collectAsState()
    // The scope is bound to this composition, so sync or theme work launched from a click is
    // cancelled if the title bar leaves composition.
    val scope = rememberCoroutineScope()
    // The layout may be null; in that case no caption buttons are drawn on the right.
    val layout = chrome.buttonLayout
    val controls = chrome.controls

    Box(Modifier.fillMaxWidth().background(colors.bg0)) {
        TitleLayout(
            leftPad = chrome.leftPad,
            left = {},
            center = {
                if (!minimal) SearchBox(state, searchFocus) else Box(Modifier)
            },
            right = {
                Row(modifier = Modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
                    // Sync and its trailing 4dp gap appear only in the full bar.
                    if (!minimal) {
                        SyncButton(onClick = { scope.launch { services.sync() } })
                        Spacer(Modifier.width(4.dp))
                    }
                    // Offers the opposite theme of the current one.
                    OneBIconButton(
                        icon = if (colors.isDark) FluentIcons.weatherSunny else FluentIcons.weatherMoon,
                        contentDescription = stringResource(
                            if (colors.isDark) Res.string.main_tip_theme_light else Res.string.main_tip_theme_dark
                        ),
                        onClick = { scope.launch { services.setDarkMode(!colors.isDark) } },
                        size = OneBDimens.IconButtonLarge,
                        tint = colors.text2,
                    )
                    Spacer(Modifier.width(4.dp))
                    OneBIconButton(
                        icon = FluentIcons.settings,
                        contentDescription = stringResource(Res.string.main_tip_settings),
                        onClick = { state.settingsSection = SettingsSection.ACCOUNTS },
                        size = OneBDimens.IconButtonLarge,
                        tint = colors.text2,
                    )
                    // The 12dp spacer takes the avatar's place in minimal mode, so a gap remains
                    // before any caption buttons.
                    if (!minimal) MeAvatar() else Spacer(Modifier.width(12.dp))
                    // Caption buttons on the right side, only when the layout places any there.
                    layout?.right?.takeIf { it.isNotEmpty() }?.let { right ->
                        controls(
                            right,
                            if (settings.windowControls == WindowControlsStyle.GNOME) WindowControlsKind.Gnome
                            else WindowControlsKind.Windows,
                        )
                    }
                }
            },
        )
    }
}
