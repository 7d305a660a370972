/*
 * Builds the root Compose tree of the mail client. It collects the settings flow from the injected
 * services and derives the dark flag, density, palette and date formatters from it, so any
 * settings update recomposes the tree. These values, along with the message view, reading pane,
 * account wizard and picker parent, are provided as composition locals before the main screen is
 * drawn. Effects keyed on the services instance apply system-property test overrides and theme
 * overrides, then start sync. Ctrl plus mouse wheel steps the persisted UI zoom through the
 * settings store, and ProvideUiScale applies the stored percentage.
 */
package com.zaldera.mail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.ThemeMode
import com.zaldera.mail.core.api.TitleBarMode
import com.zaldera.mail.designsystem.OneBDensity
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.LocalTooltipsEnabled
import com.zaldera.mail.render.MessageView
import com.zaldera.mail.render.PlainTextMessageView
import com.zaldera.mail.ui.common.CrashDialogHost
import com.zaldera.mail.ui.common.DateFormats
import com.zaldera.mail.ui.common.InAppFilePicker
import com.zaldera.mail.ui.common.InAppPickerHost
import com.zaldera.mail.ui.common.PickerParent
import com.zaldera.mail.ui.common.ProvideUiScale
import com.zaldera.mail.ui.common.UiScale
import com.zaldera.mail.ui.common.WindowDecor
import com.zaldera.mail.ui.common.LocalPickerParent
import com.zaldera.mail.ui.main.MainScreen
import com.zaldera.mail.ui.main.ReadingPaneSlot
import com.zaldera.mail.ui.main.ShotOptions
import com.zaldera.mail.ui.main.LocalAccountWizard
import com.zaldera.mail.ui.main.LocalReadingPaneSlot
import com.zaldera.mail.ui.reader.ReaderReadingPaneSlot
import com.zaldera.mail.ui.main.DefaultReadingPaneSlot
import com.zaldera.mail.ui.theme.ThemeResolver
import com.zaldera.mail.ui.theme.applyThemeOverrides
import com.zaldera.mail.ui.theme.LocalResolvedTheme
import com.zaldera.mail.ui.theme.rememberResolvedTheme
import com.zaldera.mail.ui.theme.rememberSystemAccent
import com.zaldera.mail.ui.theme.rememberThemePro
import com.zaldera.mail.ui.wizard.defaultAccountWizard

import java.awt.Robot

import kotlinx.coroutines.launch

/**
 * There is no default, so reading this outside the provider in OneBMailApp throws through error().
 */
val LocalServices = staticCompositionLocalOf<MailServices> {
    error("Sin MailServices")
}

/** Vista de mensaje; por defecto texto crudo. */
val LocalMessageView = staticCompositionLocalOf<MessageView> { PlainTextMessageView }

/** Formateadores de fecha enganchados al Clock inyectado. */
val LocalDateFormats = staticCompositionLocalOf<DateFormats> {
    // Like LocalServices, this has no usable default and throws if read outside OneBMailApp's
    // provider.
    error("Sin DateFormats")
}

@Composable
fun OneBMailApp(
    services: MailServices,
    chrome: WindowChrome,
    systemDark: Boolean = false,
    messageView: MessageView = PlainTextMessageView,
    readingPane: ReadingPaneSlot? = ReaderReadingPaneSlot,
    accountWizard: @Composable (onDone: () -> Unit) -> Unit = defaultAccountWizard,
) {
    // Remembered without keys, so the shot options are read once while this composable stays in
    // composition. The flag disables tooltips, moves the mouse away and is passed to the theme and
    // to MainScreen.
    val shot = remember { ShotOptions.fromSystem() }
    // Overrides de prueba leídos una vez desde las propiedades del sistema (-Donebmail.*).
    LaunchedEffect(services) { applySystemOverrides(services) }

    // Tema Pro aplicado sobre los servicios.
    val themePro = rememberThemePro()
    // Keyed on services, so it runs again only when a different MailServices instance is passed
    // in.
    LaunchedEffect(services) { applyThemeOverrides(services, themePro) }

    // Solo en modo shot: mueve el ratón fuera de las zonas de hover.
    if (shot.shot) {
        // runCatching absorbs the exceptions the Robot constructor throws, for example in a
        // headless environment, so shot mode never crashes here.
        LaunchedEffect(Unit) { runCatching { Robot().mouseMove(0, 2000) } }
    }

    val settings by services.settings.values.collectAsState()
    // SYSTEM follows the systemDark parameter, which defaults to false, so a caller that does not
    // pass it gets a light theme in SYSTEM mode.
    val dark = when (settings.theme) {
        ThemeMode.SYSTEM -> systemDark
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // This is an exhaustive when over the core density enum, so adding a value there makes this
    // mapping fail to compile until it is handled.
    val compact = when (settings.density) {
        com.zaldera.mail.core.api.Density.COMPACT -> OneBDensity.Compact
        com.zaldera.mail.core.api.Density.NORMAL -> OneBDensity.Normal
        com.zaldera.mail.core.api.Density.ROOMY -> OneBDensity.Roomy
    }
    // WindowDecor.dark is global state outside Compose. Writing it from an effect keyed on dark
    // updates it after each change rather than during composition.
    LaunchedEffect(dark) { WindowDecor.dark = dark }

    // Keyed on the clock, so a new clock instance rebuilds the formatters.
    val formats = remember(services.clock) { DateFormats(services.clock) }
    val resolvedTheme = rememberResolvedTheme(settings)
    val systemAccent = rememberSystemAccent(resolvedTheme)
    // The palette is recomputed only when one of these three keys changes.
    val palette = remember(resolvedTheme.accent, resolvedTheme.accentTint, systemAccent) {
        ThemeResolver.palette(resolvedTheme, systemAccent)
    }
    // Sync starts once each time a services instance enters composition.
    LaunchedEffect(services) { services.sync.start() }

    val pickerHost = remember { InAppPickerHost() }
    // A null chrome.scope yields a null window. The parent is rebuilt when the scope changes,
    // while the picker host is kept.
    val pickerParent = remember(chrome.scope) { PickerParent(chrome.scope?.window, pickerHost) }
    // A null readingPane falls back to DefaultReadingPaneSlot. Tooltips are switched off in shot
    // mode.
    CompositionLocalProvider(
        LocalPickerParent provides pickerParent,
        LocalServices provides services,
        LocalMessageView provides messageView,
        LocalDateFormats provides formats,
        LocalReadingPaneSlot provides (readingPane ?: DefaultReadingPaneSlot),
        LocalAccountWizard provides accountWizard,
        LocalTooltipsEnabled provides !shot.shot,
        LocalResolvedTheme provides resolvedTheme,
    ) {
      // Everything inside, including the theme, is scaled by the stored zoom percentage.
      ProvideUiScale(settings.uiZoomPercent) {
        OneBTheme(dark, compact, shot.shot, palette = palette) {
            val zoomScope = rememberCoroutineScope()
            // The step runs in a coroutine because settings.update is suspending. The lambda reads
            // the current value s inside update, so rapid consecutive steps build on the latest
            // percentage instead of a captured one.
            val zoom: (Int) -> Unit = remember(zoomScope, services) {
                { dir -> zoomScope.launch { services.settings.update { s -> s.copy(uiZoomPercent = UiScale.step(s.uiZoomPercent, dir)) } } }
            }
            Box(
                Modifier.fillMaxSize().background(OneBTheme.colors.bgApp).uiZoomWheel(zoom),
            ) {
                // Children of the Box are drawn in order, so the border, picker and crash dialog
                // that follow sit on top of the main screen.
                MainScreen(chrome, shot)
                // Borde de ventana solo sin marco nativo, sin maximizar y sin barra de título del sistema.
                if (chrome.scope != null && !chrome.isMaximized && !WindowDecor.nativeFrame && !WindowDecor.systemTitleBar(settings)) {
                    // matchParentSize overlays the 1dp stroke on the full Box without affecting
                    // its measured size.
                    Box(Modifier.matchParentSize().border(1.dp, OneBTheme.colors.stroke))
                }
                // The picker draws from the same host that pickerParent was built with, which
                // links it to LocalPickerParent.
                InAppFilePicker(pickerHost)
                CrashDialogHost()
            }
        }
      }
    }
}

/**
 * Ctrl + rueda = zoom de la UI. Solo actúa con Ctrl pulsado y si ningún cambio del evento
 * está ya consumido; cuando aplica un paso, consume el evento.
 */
private fun Modifier.uiZoomWheel(onStep: (Int) -> Unit): Modifier =
    onPointerEvent(PointerEventType.Scroll) { e ->
        if (!e.keyboardModifiers.isCtrlPressed) return@onPointerEvent
        if (e.changes.any { it.isConsumed }) return@onPointerEvent
        // Only the first change's vertical delta is used. A purely horizontal scroll, or an event
        // with no changes, gives 0 and does nothing.
        val dy = e.changes.firstOrNull()?.scrollDelta?.y ?: 0f
        if (dy != 0f) {
            // Only the sign matters, so one event is one step whatever its size. For example, dy =
            // -3.0 gives step +1 and dy = 0.5 gives step -1.
            onStep(if (dy < 0f) 1 else -1) // rueda arriba = acercar, abajo = alejar
            // Marks every change consumed, so later handlers see the event as already used.
            e.changes.forEach { it.consume() }
        }
    }

/**
 * Aplica los overrides de prueba (densidad, lector, cinta, controles, zoom y barra de título)
 * leídos una vez de las propiedades `onebmail.<clave>`. Cada uno solo se aplica si se pidió;
 * sin override no persiste nada.
 */
private suspend fun applySystemOverrides(services: MailServices) {
    // Values are lowercased first, so density=ROOMY also matches. Unknown or absent values become
    // null, which means keep the current setting.
    val density = when (readSystemOverride("density")) {
        "compact" -> com.zaldera.mail.core.api.Density.COMPACT
        "normal" -> com.zaldera.mail.core.api.Density.NORMAL
        "roomy" -> com.zaldera.mail.core.api.Density.ROOMY
        else -> null
    }
    val reading = when (readSystemOverride("reading")) {
        "off" -> com.zaldera.mail.core.api.ReadingPanePosition.OFF
        "right" -> com.zaldera.mail.core.api.ReadingPanePosition.RIGHT
        "bottom" -> com.zaldera.mail.core.api.ReadingPanePosition.BOTTOM
        else -> null
    }
    // Both "simplified" and "simple" select SIMPLIFIED.
    val ribbon = when (readSystemOverride("ribbon")) {
        "simplified", "simple" -> com.zaldera.mail.core.api.RibbonMode.SIMPLIFIED
        "classic" -> com.zaldera.mail.core.api.RibbonMode.CLASSIC
        else -> null
    }
    val controls = when (readSystemOverride("controls")) {
        "gnome", "linux" -> com.zaldera.mail.core.api.WindowControlsStyle.GNOME
        "windows" -> com.zaldera.mail.core.api.WindowControlsStyle.WINDOWS
        else -> null
    }
    // A non-numeric value is dropped by toIntOrNull. A numeric one is stored exactly as given.
    val zoom = readSystemOverride("uiZoom")?.toIntOrNull()
    // The title bar and zoom each get their own update. Any other titleBar value leaves the
    // setting untouched.
    when (readSystemOverride("titleBar")) {
        "system" -> services.settings.update { s -> s.copy(titleBar = TitleBarMode.SYSTEM) }
        "integrated" -> services.settings.update { s -> s.copy(titleBar = TitleBarMode.INTEGRATED) }
    }
    if (zoom != null) {
        services.settings.update { s -> s.copy(uiZoomPercent = zoom) }
    }
    // With none of the four requested, nothing is written. Otherwise a single update replaces only
    // the requested fields. For example, density=roomy alone sets ROOMY and keeps the current
    // reading pane, ribbon and window controls.
    if (density == null && reading == null && ribbon == null && controls == null) return
    services.settings.update { s ->
        s.copy(
            density = density ?: s.density,
            readingPane = reading ?: s.readingPane,
            ribbon = ribbon ?: s.ribbon,
            windowControls = controls ?: s.windowControls,
        )
    }
}

/**
 * Lee un override de prueba desde la propiedad del sistema `onebmail.<key>`, en minúsculas.
 * null si no está puesta o está en blanco.
 */
private fun readSystemOverride(key: String): String? =
    System.getProperty("onebmail.$key")?.lowercase()?.takeIf(String::isNotBlank)
