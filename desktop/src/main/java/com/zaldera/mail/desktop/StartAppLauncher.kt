package com.zaldera.mail.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.store.DataDirs
import com.zaldera.mail.ui.common.WindowDecor
import com.zaldera.mail.ui.main.AppCommand
import com.zaldera.mail.ui.main.AppCommands
import com.zaldera.mail.ui.main.ComposePrefill

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * One-shot startup setup: renders and adopts the app logo, reads the system dark preference,
 * creates the [DesktopShell] and wires the notifier to it, shows the window when it was meant
 * to start in the tray but there is no tray, and (debug only) pops the tray menu.
 */
internal class StartAppLauncher(
    private val scope: CoroutineScope,
    private val shell: Ref.ObjectRef<DesktopShell?>,
    private val notifier: DeferredNotifier,
    private val startInTray: Boolean,
    private val front: MutableSharedFlow<Unit>,
    private val icon: MutableState<BitmapPainter?>,
    private val systemDark: MutableState<Boolean?>,
    private val commands: AppCommands,
    private val services: MailServices,
    private val quit: MutableSharedFlow<Unit>,
    private val toggle: MutableSharedFlow<Long>,
) {
    fun start() {
        // All steps run in order inside one coroutine on scope, and start returns without waiting
        // for any of them.
        scope.launch {
            // Render and adopt the app logo.
            val logo = AppIcon.logo(256).toComposeImageBitmap()
            icon.value = BitmapPainter(logo)
            // The painter just stored in icon is the one handed to WindowDecor, so the window icon
            // matches the app icon.
            WindowDecor.icon = icon.value
            // Adopt the system dark preference when it is known.
            SystemTheme.isDark()?.let { systemDark.value = it }
            // When the onebmail.noTray property is "true", no shell is created, and shell.element
            // and notifier.target keep their previous values.
            if (System.getProperty("onebmail.noTray") != "true") {
                // The sync action launches its own coroutine, so the tray callback returns without
                // waiting for syncAll.
                val s = DesktopShell.create(
                    ShellActions(
                        { front.tryEmit(Unit) },
                        { commands.send(AppCommand.Compose(ComposePrefill())); front.tryEmit(Unit) },
                        { scope.launch { services.syncAll() } },
                        { quit.tryEmit(Unit) },
                        { at -> toggle.tryEmit(at) },
                    ),
                    DataDirs.dataDir().resolve("icons"),
                )
                shell.element = s
                // The shell ref and the notifier both point at the same new shell before the tray
                // check runs.
                notifier.target = s
                // Launched hidden-to-tray and there is no tray -> it'd be unrecoverable; show it.
                if (startInTray && !s.hasTray) front.tryEmit(Unit)
                // Debug trigger: pop the tray menu 3 s after the shell is created.
                if (System.getProperty("onebmail.debugTrayMenu") == "true") {
                    // The delay suspends only this coroutine, and the shell setup above is already
                    // in place.
                    delay(3000); s.showMenuForTest()
                }
            }
        }
    }
}
