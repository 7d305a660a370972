package com.zaldera.mail.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.zaldera.mail.core.api.WindowControlsStyle
import com.zaldera.mail.designsystem.OneBLogo
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBWindowControls
import com.zaldera.mail.designsystem.OneBWindowResizeEdges
import com.zaldera.mail.designsystem.WindowButton
import com.zaldera.mail.designsystem.WindowControlsKind
import com.zaldera.mail.ui.common.InAppFilePicker
import com.zaldera.mail.ui.common.InAppPickerHost
import com.zaldera.mail.ui.common.ProvideUiScale
import com.zaldera.mail.ui.common.PickerParent
import com.zaldera.mail.ui.common.UiScale
import com.zaldera.mail.ui.common.LocalDialogHost
import com.zaldera.mail.ui.common.LocalPickerParent
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.cp_maximize
import com.zaldera.mail.ui.resources.cp_minimize
import com.zaldera.mail.ui.resources.cp_untitled
import com.zaldera.mail.ui.resources.cp_window_title
import com.zaldera.mail.ui.resources.rd_close
import org.jetbrains.compose.resources.stringResource

/**
 * The desktop compose window, hosting [ComposeCard] in its own OS window.
 */
@Composable
internal fun ComposeWindow(
    state: ComposeState,
    callbacks: ComposeCallbacks,
    onClose: () -> Unit,
) {
    val services = LocalServices.current
    val settings by services.settings.values.collectAsState()
    // Scale the OS window bounds by the same zoom factor as the rendered content.
    val factor = UiScale.factor(settings.uiZoomPercent)
    // Initial size scaled by zoom, centered on the main window when it can be located.
    val windowState = remember {
        // With a factor of 1.5 the window opens at 1230 x 1050 dp.
        val w = 820f * factor
        val h = 700f * factor
        val centered = com.zaldera.mail.ui.common.WindowDecor.centeredOnMain(w, h)
        WindowState(
            position = if (centered != null) WindowPosition(centered.first.dp, centered.second.dp)
            else WindowPosition.Aligned(Alignment.Center),
            size = DpSize(w.dp, h.dp),
        )
    }
    val subject = state.subject
    // A blank or whitespace-only subject falls back to the untitled label.
    val title = stringResource(Res.string.cp_window_title, subject.ifBlank { stringResource(Res.string.cp_untitled) })
    // The compose window keeps its own in-app picker host, parented to this
    // composer's own java.awt.Window.
    val pickerHost = remember { InAppPickerHost() }
    // Whether the OS draws the title bar and frame.
    val systemTitleBar = com.zaldera.mail.ui.common.WindowDecor.systemTitleBar(settings)
    // Keyed on the decoration mode so a switch recreates the window with the new decoration.
    androidx.compose.runtime.key(systemTitleBar) {
    Window(
        onCloseRequest = onClose,
        state = windowState,
        title = title,
        icon = com.zaldera.mail.ui.common.WindowDecor.icon,
        undecorated = !systemTitleBar,
        resizable = true,
    ) {
        // Applies the window decoration once the window has been realized.
        androidx.compose.runtime.LaunchedEffect(Unit) {
            // Runs once per created window; a decoration switch recreates the window, so this runs
            // again for the new one.
            com.zaldera.mail.ui.common.WindowDecor.apply(
                window,
                ComposeReservedWidth * factor,
                ComposeReservedHeight * factor,
            )
        }
        ProvideUiScale(settings.uiZoomPercent) {
        val colors = OneBTheme.colors
        // While this window is maximized the card fills it edge-to-edge, so it
        // drops its border.
        val maximized = windowState.placement == WindowPlacement.Maximized
        // Pickers opened from inside this window attach to this window and its own host rather
        // than the main window.
        androidx.compose.runtime.CompositionLocalProvider(
            LocalPickerParent provides PickerParent(window, pickerHost),
        ) {
        // The overlay that renders pickers opened from this window lives here.
        Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.bgCard)
                .then(if (maximized || com.zaldera.mail.ui.common.WindowDecor.nativeFrame || systemTitleBar) Modifier else Modifier.border(1.dp, colors.stroke)),
        ) {
            // Hand-rolled title bar (drag/minimize/maximize/close), only when the OS draws none.
            if (!systemTitleBar) {
            val buttons = com.zaldera.mail.ui.common.WindowDecor.buttons
            // One control renderer serves both button groups; only the list and the visual kind
            // differ per side.
            val controls: @Composable (List<WindowButton>, WindowControlsKind) -> Unit = { list, kind ->
                OneBWindowControls(
                    kind = kind, maximized = maximized,
                    onMinimize = { windowState.isMinimized = true },
                    onMaximize = { windowState.placement = if (maximized) WindowPlacement.Floating else WindowPlacement.Maximized },
                    onClose = onClose,
                    labels = Triple(stringResource(Res.string.cp_minimize), stringResource(Res.string.cp_maximize), stringResource(Res.string.rd_close)),
                    maximizeLabel = stringResource(Res.string.cp_maximize),
                    titlebarHeight = 42.dp, buttons = list,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().height(44.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty group renders nothing, so the title starts closer to the edge.
                if (buttons.left.isNotEmpty()) {
                    // Left-side buttons always use the neutral style, whatever the controls
                    // setting.
                    controls(buttons.left, WindowControlsKind.Neutral)
                }
                // Only this middle area drags the window. It takes the width left between the two
                // button groups, so the buttons stay clickable.
                WindowDraggableArea(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    Row(
                        modifier = Modifier.fillMaxSize().padding(start = if (buttons.left.isNotEmpty()) 6.dp else 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OneBLogo(size = 20.dp)
                        Spacer(Modifier.width(10.dp))
                        // A single line keeps a long subject from growing the fixed-height title
                        // bar.
                        OneBText(title, style = OneBTheme.typography.bodyStrong, color = colors.text, maxLines = 1)
                    }
                }
                if (buttons.right.isNotEmpty()) {
                    // The GNOME setting picks the GNOME look; every other style falls back to the
                    // Windows look.
                    controls(buttons.right,
                        if (settings.windowControls == WindowControlsStyle.GNOME) WindowControlsKind.Gnome else WindowControlsKind.Windows)
                }
            }
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.strokeSubtle))
            } // !systemTitleBar
            // The card scrolls within the space left below the title bar.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The weighted Box bounds the height, so the card scrolls instead of stretching
                // the window.
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                ) {
                    // No dialog host here -- this is an OS window, not a dialog.
                    androidx.compose.runtime.CompositionLocalProvider(LocalDialogHost provides null) {
                        ComposeCard(state, callbacks, Modifier.fillMaxWidth(), standaloneWindow = true)
                    }
                }
            }
        }
        // Drawn after the card inside the same Box, so the picker overlay sits on top of the
        // composer content.
        InAppFilePicker(pickerHost)
        // Resize grips for the undecorated window; skipped while maximized and
        // when the OS draws the frame.
        if (!maximized && !systemTitleBar) OneBWindowResizeEdges(window)
        } // Box
        } // CompositionLocalProvider
        } // ProvideUiScale
    }
    } // key(systemTitleBar)
}
