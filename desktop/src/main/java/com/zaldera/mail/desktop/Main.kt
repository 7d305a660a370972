package com.zaldera.mail.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.zaldera.mail.core.api.WindowBounds
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.desktop.pro.BackgroundSender
import com.zaldera.mail.desktop.pro.ProSetup
import com.zaldera.mail.desktop.pro.SendLaterWiring
import com.zaldera.mail.desktop.update.InstallKind
import com.zaldera.mail.desktop.update.MsiApplier
import com.zaldera.mail.desktop.update.Updater
import com.zaldera.mail.render.MessageViews
import com.zaldera.mail.store.DataDirs
import com.zaldera.mail.ui.OneBMailApp
import com.zaldera.mail.ui.WindowChrome
import com.zaldera.mail.ui.common.AppPro
import com.zaldera.mail.ui.common.AppSendLater
import com.zaldera.mail.ui.common.AppUpdates
import com.zaldera.mail.ui.common.AppVersion
import com.zaldera.mail.ui.common.FilePickers
import com.zaldera.mail.ui.common.WindowDecor
import com.zaldera.mail.ui.main.AppCommand
import com.zaldera.mail.ui.main.AppCommands
import com.zaldera.mail.ui.main.LocalAppCommands
import java.awt.Window as AwtWindow
import java.time.Instant
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Arranque de 1B Mail. `--send-due` envía los programados vencidos sin ventana y sale; `--tray`
 * arranca escondida en la bandeja; un enlace `mailto:` abre la redacción. Una segunda ejecución
 * con el mismo directorio de datos entrega sus argumentos a la abierta y sale.
 */
fun main(args: Array<String>) {
    val argv = args.toList()
    if ("--send-due" in argv) exitProcess(BackgroundSender.run(argv))

    val dataDir = DataDirs.dataDir()
    AppLog.init(dataDir)
    AppLog.teeStderr()
    CrashHandler.args = argv
    CrashHandler.install()

    val instance = when (val r = SingleInstance.acquire(dataDir, argv)) {
        is SingleInstance.Result.Primary -> r.instance
        SingleInstance.Result.Forwarded -> exitProcess(0)
        SingleInstance.Result.Unavailable -> null
    }

    val commands = AppCommands()
    // Replays the last request: one sent before the window collects (no tray for --tray) still shows it.
    val front = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 8)
    val toggle = MutableSharedFlow<Long>(extraBufferCapacity = 8)
    val quit = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    Mailto.fromArgs(argv)?.let { commands.send(AppCommand.Compose(it)) }
    instance?.listen { received -> forwardToWindow(received, commands, front) }

    val notifier = DeferredNotifier()
    val fakes = AppGraph.fakesRequested()
    val runtime = try {
        AppGraph.create(notifier, fakes)
    } catch (e: Throwable) {
        showStartupFailure(e)
        instance?.close()
        exitProcess(1)
    }
    val services = runtime.services
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CrashHandler.coroutineHandler)
    fun settings() = services.settings.values.value

    FilePickers.native = NativeFilePickers.create()
    WindowDecor.styler = { w -> LinuxFrame.apply(w, WindowDecor.dark); WindowsFrame.apply(w, WindowDecor.dark) }
    WindowDecor.systemTitleBarAvailable = true
    WindowDecor.systemButtons = LinuxWindowButtons.detect()

    val pro = ProSetup.create(runtime, fakes, scope)
    AppPro.controller = pro
    pro.start()
    ProSetup.e2eAction(pro, scope)

    val kind = InstallKind.detect()
    val updatesDir = dataDir.resolve("updates")
    val updater = Updater(
        kind = kind,
        currentVersion = AppVersion.name,
        feedUrl = Updater.feedUrl(),
        dir = updatesDir,
        scope = scope,
        autoCheck = { settings().autoCheckUpdates },
        language = { settings().language ?: Locale.getDefault().toLanguageTag() },
        applier = if (kind == InstallKind.MSI) MsiApplier(updatesDir, System.getProperty("jpackage.app-path")) else null,
        browse = pro::open,
        proFeed = pro::proFeed,
    )
    updater.onQuitForUpdate = { quit.tryEmit(Unit) }
    AppUpdates.controller = updater
    updater.start()

    // El despertador del envío programado sigue al siguiente programado y a los ajustes.
    val sendLater = SendLaterWiring.create()
    AppSendLater.controller = sendLater
    runtime.sender?.let { sender ->
        scope.launch(Dispatchers.IO) {
            combine(sender.scheduled, services.settings.values) { list, s ->
                Triple(SendLaterWiring.nextRun(list, Instant.now()), s.sendLaterWake, s.sendLaterBackground)
            }.distinctUntilChanged().collect { (next, wake, background) -> sendLater.update(next, wake, background) }
        }
    }

    // El contador de no leídos de la bandeja unificada llega a la bandeja del sistema.
    scope.launch {
        services.store.unreadCount(MailboxSelector.Unified(FolderRole.INBOX)).distinctUntilChanged().collect(notifier::setUnreadCount)
    }

    val openMessage: (MessageId) -> Unit = { id ->
        commands.send(AppCommand.OpenMessage(id))
        front.tryEmit(Unit)
    }
    val rules = MailRules(
        services,
        notifier,
        fixAccounts = { ids -> commands.send(AppCommand.FixAccounts(ids)); front.tryEmit(Unit) },
        openMessage = openMessage,
    )
    rules.start(scope)
    val followUps = FollowUpReminder(services, notifier, onOpen = openMessage)
    followUps.start(scope)
    val screener = ScreenerReminder(services, notifier, onOpen = { front.tryEmit(Unit) })
    screener.start(scope)

    val messageView = MessageViews.create()
    val shell = Ref.ObjectRef<DesktopShell?>()
    val startInTray = "--tray" in argv
    val visible = mutableStateOf(!startInTray)
    val frontRequest = mutableStateOf(0)
    val icon = mutableStateOf<BitmapPainter?>(null)
    val systemDark = mutableStateOf<Boolean?>(null)
    val windowKey = mutableStateOf(0)
    val fatalReport = mutableStateOf<String?>(null)
    val windowRef = arrayOfNulls<AwtWindow>(1)
    val chromeRef = arrayOfNulls<WindowChrome>(1)
    val focusLostAt = AtomicLong(0)
    val timing = System.getProperty("onebmail.timing") == "true"

    // Salida: se deja de atender a otras instancias, se paran los servicios de fondo, se cierra el
    // runtime (ajustes y almacén los últimos) y por fin se suelta la instancia.
    val closed = AtomicBoolean(false)
    fun shutdown() {
        if (!closed.compareAndSet(false, true)) return
        instance?.exiting()
        pro.stop()
        updater.stop()
        followUps.stop()
        screener.stop()
        rules.stop()
        runtime.closeWithin(5_000)
        MessageViews.shutdown()
        runCatching { shell.element?.close() }
        instance?.close()
    }
    CrashHandler.cleanup = ::shutdown
    CrashHandler.onWindowCrash = { windowKey.value += 1 }
    CrashHandler.fatal = { report -> fatalReport.value = report }

    StartAppLauncher(scope, shell, notifier, startInTray, front, icon, systemDark, commands, services, quit, toggle).start()

    application {
        val saved = remember { ScreenGuard.visibleOrNull(settings().windowBounds) }
        val state = rememberWindowState(
            placement = if (saved?.maximized == true) WindowPlacement.Maximized else WindowPlacement.Floating,
            position = saved?.let { WindowPosition(it.x.dp, it.y.dp) } ?: WindowPosition(Alignment.Center),
            size = saved?.let { DpSize(it.width.dp, it.height.dp) } ?: DpSize(1200.dp, 780.dp),
        )
        val current by services.settings.values.collectAsState()
        val systemTitleBar = WindowDecor.systemTitleBar(current)

        fun exit() {
            // Se guarda dónde quedó la ventana para la próxima vez.
            windowRef[0]?.bounds?.let { b ->
                val maximized = state.placement == WindowPlacement.Maximized
                val bounds = if (maximized) {
                    settings().windowBounds?.copy(maximized = true)
                } else {
                    WindowBounds(b.x.toFloat(), b.y.toFloat(), b.width.toFloat(), b.height.toFloat())
                }
                runBlocking { services.settings.update { it.copy(windowBounds = bounds) } }
            }
            shutdown()
            exitApplication()
        }

        fatalReport.value?.let { report -> FatalErrorWindow(report) { exit() } }

        CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides CrashHandler.windowHandlerFactory) {
            key(windowKey.value, systemTitleBar) {
                Window(
                    onCloseRequest = {
                        if (settings().closeToTray && shell.element?.hasTray == true) visible.value = false else quit.tryEmit(Unit)
                    },
                    state = state,
                    visible = visible.value,
                    title = "1B Mail",
                    icon = icon.value,
                    undecorated = !WindowDecor.nativeFrame && !systemTitleBar,
                    onKeyEvent = ChromeKeyHandler(chromeRef),
                ) {
                    val chrome = remember(this) {
                        WindowChrome(
                            scope = this,
                            maximized = { state.placement == WindowPlacement.Maximized },
                            minimize = { state.isMinimized = true },
                            toggleMaximize = {
                                state.placement = if (state.placement == WindowPlacement.Maximized) WindowPlacement.Floating
                                else WindowPlacement.Maximized
                            },
                            close = { quit.tryEmit(Unit) },
                        )
                    }
                    chromeRef[0] = chrome
                    LaunchedEffect(Unit) {
                        SetMainWindowAction(this@Window).run()
                        trackWindowStartup(timing, scope, windowRef, this@Window, focusLostAt)
                    }
                    LaunchedEffect(Unit) {
                        saved?.let { WindowBoundsRestorer(WindowPosition(it.x.dp, it.y.dp) to DpSize(it.width.dp, it.height.dp), this@Window, state).restore() }
                    }
                    LaunchedEffect(frontRequest.value) { bringWindowToFront(this@Window, frontRequest) }
                    LaunchedEffect(Unit) { handleWindowRequests(front, toggle, windowRef, focusLostAt, state, shell, visible, frontRequest) }
                    LaunchedEffect(Unit) { collectQuit(quit) { exit() } }
                    LaunchedEffect(Unit) {
                        System.getProperty("onebmail.quitAfterMs")?.toLongOrNull()?.let { QuitAfterDelay(it, quit).run() }
                    }
                    LaunchedEffect(Unit) { MessageWarmUp(messageView).run() }
                    CompositionLocalProvider(LocalAppCommands provides commands) {
                        OneBMailApp(services, chrome, systemDark.value ?: false, messageView)
                    }
                }
            }
        }
    }
}

/** Lo que manda una segunda ejecución: su mailto: a la redacción, y la ventana al frente. */
internal fun forwardToWindow(received: List<String>, commands: AppCommands, front: MutableSharedFlow<Unit>) {
    Mailto.fromArgs(received)?.let { commands.send(AppCommand.Compose(it)) }
    front.tryEmit(Unit)
}
