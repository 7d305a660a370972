package com.zaldera.mail.ui.theme

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.ReadingLayout
import com.zaldera.mail.designsystem.OneBAccent
import com.zaldera.mail.designsystem.OneBMessageBar
import com.zaldera.mail.designsystem.OneBMessageBarTone
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.AppPro
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf6_accent_blue
import com.zaldera.mail.ui.resources.pf6_accent_berry
import com.zaldera.mail.ui.resources.pf6_accent_ember
import com.zaldera.mail.ui.resources.pf6_accent_graphite
import com.zaldera.mail.ui.resources.pf6_accent_iris
import com.zaldera.mail.ui.resources.pf6_accent_moss
import com.zaldera.mail.ui.resources.pf6_accent_plum
import com.zaldera.mail.ui.resources.pf6_accent_system
import com.zaldera.mail.ui.resources.pf6_accent_teal
import com.zaldera.mail.ui.resources.pf6_layout_focus
import com.zaldera.mail.ui.resources.pf6_layout_table
import com.zaldera.mail.ui.resources.pf6_previewing
import com.zaldera.mail.ui.resources.pf6_previewing_detail
import com.zaldera.mail.ui.resources.pf6_previewing_text
import com.zaldera.mail.ui.resources.pf6_previewing_tint
import com.zaldera.mail.ui.resources.pro_preview_bar_open_pro
import com.zaldera.mail.ui.settings.SettingsSection
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Every accent that OneBAccent.fromKey can return needs an entry here, or getValue in accentName
 * throws NoSuchElementException.
 */
private val accentNames = mapOf(
    OneBAccent.BLUE to Res.string.pf6_accent_blue,
    OneBAccent.TEAL to Res.string.pf6_accent_teal,
    OneBAccent.MOSS to Res.string.pf6_accent_moss,
    OneBAccent.IRIS to Res.string.pf6_accent_iris,
    OneBAccent.PLUM to Res.string.pf6_accent_plum,
    OneBAccent.BERRY to Res.string.pf6_accent_berry,
    OneBAccent.EMBER to Res.string.pf6_accent_ember,
    OneBAccent.GRAPHITE to Res.string.pf6_accent_graphite,
)

@Composable
fun accentName(key: String): String =
    OneBAccent.fromKey(key)?.let { stringResource(accentNames.getValue(it)) }
        ?: stringResource(Res.string.pf6_accent_system)

/** Settings → Pro section, or null when there is no Pro UI. */
@Composable
private fun openProAction(): (() -> Unit)? {
    // There is no Pro action without a main state or without a Pro controller.
    val main = LocalMainState.current ?: return null
    if (AppPro.controller == null) return null
    // Remembered per main state, so the button keeps one onClick across recompositions.
    return remember(main) { { main.settingsSection = SettingsSection.PRO } }
}

/**
 * Remembers a callback that computes a theme change from the current settings and preview
 * and saves it.
 */
@Composable
private fun rememberThemeApply(): ((AppSettings, ThemePreview) -> ThemeChange?) -> Unit {
    val services = LocalServices.current
    val scope = rememberCoroutineScope()
    // Keyed on scope and services, so recompositions get the same callback unless either changes.
    return remember(scope, services) {
        { change ->
            scope.launch {
                // Settings and the preview are read when the coroutine runs, not when the callback
                // is created. A null change saves nothing.
                change(services.settings.load(), ThemeSession.preview)?.let { themeChange ->
                    services.settings.save(themeChange.settings)
                }
            }
        }
    }
}

/**
 * Banner naming the theme item being previewed; shown to non-Pro users while a preview is active.
 */
@Composable
fun ThemePreviewBar() {
    val pro = rememberThemePro()
    val preview = ThemeSession.preview
    // The bar is composed even when hidden, so visibility is passed to OneBMessageBar and the
    // title is still computed.
    val visible = !pro && !preview.isEmpty
    // The most recent preview item names the banner; with no such item, the preview's accent is
    // named, defaulting to blue.
    val title = preview.last?.let {
        when (it) {
            is PreviewItem.Accent -> stringResource(Res.string.pf6_previewing, accentName(it.key))
            is PreviewItem.Layout -> stringResource(
                Res.string.pf6_previewing,
                stringResource(
                    if (it.layout == ReadingLayout.TABLE) Res.string.pf6_layout_table
                    else Res.string.pf6_layout_focus
                )
            )
            PreviewItem.ReadingText -> stringResource(Res.string.pf6_previewing_text)
            PreviewItem.Tint -> stringResource(Res.string.pf6_previewing_tint)
        }
    } ?: stringResource(Res.string.pf6_previewing, accentName(preview.accent ?: OneBAccent.BLUE.key))
    val openPro = openProAction()

    OneBMessageBar(
        visible = visible,
        body = title,
        modifier = Modifier.padding(bottom = 8.dp),
        detail = stringResource(Res.string.pf6_previewing_detail),
        tone = OneBMessageBarTone.Info,
        icon = FluentIcons.eye,
    ) {
        // Without a Pro action the bar shows only its text.
        if (openPro != null) {
            Button(
                onClick = openPro,
                shape = RectangleShape,
            ) { Text(stringResource(Res.string.pro_preview_bar_open_pro)) }
        }
    }
}
