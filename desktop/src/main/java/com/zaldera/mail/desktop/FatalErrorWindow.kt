/*
 * Shows a startup failure report in its own undecorated, fixed-size window. showStartupFailure
 * logs the error, builds the report through CrashHandler and runs a Compose application whose only
 * window is FatalErrorWindow. The window measures its dialog content, fits its height to it and
 * centers itself on the first resize. Continuing or closing ends the application, while restarting
 * goes to CrashHandler.
 */
package com.zaldera.mail.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.common.CrashDialog
import com.zaldera.mail.ui.common.CrashReports
import com.zaldera.mail.ui.common.CrashTexts
import com.zaldera.mail.ui.common.WindowDecor
import kotlinx.coroutines.runBlocking
import kotlin.math.abs
import kotlin.math.ceil

@Composable
fun FatalErrorWindow(report: String, onClose: () -> Unit) {
    // Blocks on the suspending loader inside remember, so the texts load only once while this
    // composable stays in the composition; any failure falls back to the cached texts.
    val texts = remember { runCatching { runBlocking { CrashTexts.load() } }.getOrElse { CrashTexts.cached } }
    val windowState = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(560.dp, 300.dp))
    val icon = WindowDecor.icon ?: AppIcon.painter()
    Window(
        onCloseRequest = onClose,
        state = windowState,
        title = "1B Mail",
        icon = icon,
        undecorated = true,
        resizable = false,
    ) {
        LaunchedEffect(Unit) { WindowDecor.register(window) }
        val density = LocalDensity.current
        var sized by remember { mutableStateOf(false) }
        // A null result from isDark counts as light, and the value is remembered so the theme is
        // not queried again on recomposition.
        val dark = remember { SystemTheme.isDark() == true }
        OneBTheme(dark = dark) {
            Box(
                modifier = Modifier.fillMaxWidth().wrapContentHeight(unbounded = true).then(
                    if (!WindowDecor.nativeFrame) Modifier.border(1.dp, OneBTheme.colors.strokeStrong) else Modifier,
                ).onSizeChanged { size ->
                    // Ajusta la altura de la ventana al contenido; la primera vez además la centra.
                    val h = ceil(size.height / density.density).toInt()
                    // The measured pixel height is divided by density and rounded up, so 603 px at
                    // density 2.0 gives 302. A difference of 1 or less is ignored, so small
                    // rounding gaps do not trigger another resize.
                    if (h > 0 && abs(window.height - h) > 1) {
                        // Read before sized is set, so only the first real resize recenters the
                        // window.
                        val center = !sized
                        window.setSize(window.width, h)
                        if (center) window.setLocationRelativeTo(null)
                        sized = true
                    }
                },
            ) {
                CrashDialog(
                    kind = CrashReports.Kind.Problem,
                    details = report,
                    texts = texts,
                    onContinue = onClose,
                    onRestart = { CrashHandler.restartFromUser() },
                    fatal = true,
                    standalone = true,
                )
            }
        }
    }
}

/**
 * Abre una ventana propia con el informe cuando la app no ha podido arrancar. El error se
 * registra en [AppLog]; si la ventana tampoco puede abrirse, el informe se escribe en la
 * salida de error.
 */
internal fun showStartupFailure(e: Throwable) {
    AppLog.error("La app no ha podido arrancar", e)
    val report = CrashHandler.report(e, Thread.currentThread().name, source = "arranque")
    runCatching {
        // With exitProcessOnExit false, exitApplication from the close callback ends this call
        // instead of the process and returns control to the caller.
        application(exitProcessOnExit = false) {
            FatalErrorWindow(report) { exitApplication() }
        }
    }.onFailure { System.err.println(report) }
}
