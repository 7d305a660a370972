package com.zaldera.mail.desktop

import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory

import com.zaldera.mail.ui.common.CrashReports

import java.awt.Frame
import java.awt.Window
import java.io.File
import java.lang.management.ManagementFactory
import java.time.OffsetDateTime
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom

import javax.swing.SwingUtilities

import kotlin.collections.ArrayDeque
import kotlin.system.exitProcess

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Centraliza los fallos: errores de ventana Compose, hilos y corrutinas escapadas.
 */
internal object CrashHandler {

    private const val RESTARTS_ENV = "ONEBMAIL_CRASH_RESTARTS"
    /**
     * Automatic restarts so far in this chain of processes, read from the environment the parent
     * set; missing or non-numeric means 0.
     */
    private val restartsSoFar = System.getenv(RESTARTS_ENV)?.toIntOrNull() ?: 0

    /** Argumentos originales, para poder rearrancar con el mismo comportamiento. */
    @Volatile var args: List<String> = emptyList()

    /** Se llama tras un fallo de ventana para reconstruirla. */
    @Volatile var onWindowCrash: (() -> Unit)? = null

    /** Cierre ordenado (para los reinicios automáticos y los pedidos por el usuario). */
    @Volatile var cleanup: (() -> Unit)? = null

    /** Se le pasa el informe cuando ya no hay manera de recuperarse sola. */
    @Volatile var fatal: ((String) -> Unit)? = null

    @Volatile var exiting = false
    private val seen = ConcurrentHashMap.newKeySet<String>()

    /** Hora de cada fallo de ventana reciente, para no entrar en bucle de reconstrucción. */
    private val windowCrashes = ArrayDeque<Long>()

    val coroutineHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, e ->
        handle(e, Thread.currentThread().name, "corrutina")
    }

    /** Cada ventana pasa sus errores a [onWindowException]. */
    val windowHandlerFactory: WindowExceptionHandlerFactory = WindowExceptionHandlerFactory { window ->
        WindowExceptionHandler { e -> onWindowException(window, e) }
    }

    fun install() {
        Thread.setDefaultUncaughtExceptionHandler { t, e -> handle(e, t.name, "hilo") }
        CrashReports.restart = { restartFromUser() }
        CrashReports.logDir = AppLog.dir
    }

    fun handle(e: Throwable, thread: String, source: String) {
        runCatching {
            // Cancelar corrutinas es vida normal, no un fallo.
            if (e is CancellationException) return
            AppLog.error("Error inesperado ($source, hilo «$thread»)", e)
            // While exiting, errors are logged but not reported.
            if (exiting) return

            val report = report(e, thread, source)
            // Una clase de la propia app que no carga se avisa como actualización.
            if (missingAppClass(e)) {
                CrashReports.post(CrashReports.Kind.Updated, report)
                return
            }
            // Each signature is reported once per process. Entries are never removed.
            if (!seen.add(signature(e))) return
            CrashReports.post(CrashReports.Kind.Problem, report)
        }
    }

    // --- Ventana que cuelga ---------------------------------------------------------------------

    private fun onWindowException(window: Window, e: Throwable) {
        try {
            AppLog.error("Error en la ventana «${(window as? Frame)?.title ?: window.name}»", e)
            // A relaunch is already under way, so a window error just ends this process.
            if (exiting) exitProcess(0)
            val report = report(e, Thread.currentThread().name, "ventana")

            // Una clase que falta no se arregla recreando la ventana: se reinicia la app.
            if (missingAppClass(e)) {
                if (restartsSoFar >= 2 || !relaunch(fromCrash = true)) showFatal(report)
                return
            }

            val now = System.currentTimeMillis()
            val recent = synchronized(windowCrashes) {
                windowCrashes.addLast(now)
                // Keeps only crashes from the last 120 s. For example, with crashes at 0 s, 50 s
                // and 130 s, the first is dropped at 130 s and the count is 2.
                while (windowCrashes.isNotEmpty() && now - windowCrashes.first() > 120_000) windowCrashes.removeFirst()
                windowCrashes.size
            }
            // Si ya ha colgado varias veces seguidas, recrear la misma ventana solo repetiría el bucle.
            if (recent >= 3) {
                // At most two automatic relaunches in a row. The process started by the second one
                // sees 2 here and goes straight to the fatal notice.
                if (restartsSoFar < 2 && relaunch(fromCrash = true)) return
                showFatal(report)
                return
            }

            // Caso normal: se avisa y se reconstruye la ventana; sin reconstructor, aviso fatal.
            CrashReports.post(CrashReports.Kind.WindowReloaded, report)
            onWindowCrash?.let { rebuild ->
                SwingUtilities.invokeLater { runCatching { rebuild() } }
            } ?: showFatal(report)
        } catch (_: Throwable) {
            // Any error while handling falls back to a relaunch, within the same cap, so this
            // handler never throws back to the window.
            runCatching { if (restartsSoFar < 2) relaunch(fromCrash = true) }
        }
    }

    /**
     * Returns false when no fatal callback is set. The report is then only logged.
     */
    private fun showFatal(report: String): Boolean {
        val f = fatal ?: return false
        SwingUtilities.invokeLater { runCatching { f(report) } }
        return true
    }

    /** El usuario ha pedido reiniciar desde el aviso. */
    fun restartFromUser() {
        if (!relaunch(fromCrash = false)) {
            // No se pudo relanzar: al menos hay que irse del todo, no quedarse a medio cerrar.
            AppLog.info("No se puede reiniciar solo: se sale")
            exitProcess(0)
        }
    }

    fun relaunch(fromCrash: Boolean): Boolean {
        val cmd = relaunchCommand() ?: return false
        AppLog.info("Reinicio " + if (fromCrash) "por fallo (${restartsSoFar + 1})" else "pedido por el usuario")
        // Set before cleanup, so errors raised during shutdown are only logged and trigger no
        // reports or rebuilds.
        exiting = true
        runCatching { cleanup?.invoke() }.onFailure { AppLog.error("Cierre antes de reiniciar", it) }
        return try {
            ProcessBuilder(cmd).apply {
                // A restart the user asked for resets the chain, so later crashes get their full
                // allowance again.
                environment()[RESTARTS_ENV] = if (fromCrash) (restartsSoFar + 1).toString() else "0"
                redirectOutput(ProcessBuilder.Redirect.DISCARD)
                redirectError(ProcessBuilder.Redirect.DISCARD)
            }.start()
            // Never returns, so relaunch only returns false when no command could be built.
            exitProcess(0)
        } catch (e: Exception) {
            AppLog.error("No se pudo reiniciar", e)
            // Cleanup has already run, so the app cannot carry on after a failed start.
            exitProcess(1)
        }
    }

    /**
     * Cómo volver a abrir esta misma app. Empaquetada (jpackage) hay un lanzador propio que la
     * propiedad `jpackage.app-path` apunta; en desarrollo se reconstruye el comando de la JVM
     * actual, quitándole los `-agentlib` de depuración y cualquier `-javaagent`.
     */
    internal fun relaunchCommand(): List<String>? {
        return runCatching {
            System.getProperty("jpackage.app-path")?.let { packaged ->
                if (File(packaged).canExecute()) return listOf(packaged) + args
            }
            val java = ProcessHandle.current().info().command().orElse(null)
                ?: (System.getProperty("java.home") + "/bin/java")
            val jvmArgs = ManagementFactory.getRuntimeMXBean().inputArguments
                .filterNot { it.startsWith("-agentlib:") || it.startsWith("-javaagent:") }
            val cp = System.getProperty("java.class.path").orEmpty()
            if (cp.isBlank()) return null // sin classpath no hay comando que reconstruir
            listOf(java) + jvmArgs + listOf("-cp", cp, "com.zaldera.mail.desktop.MainKt") + args
        }.getOrNull()
    }

    /** Una clase de la propia app o de Compose que no se encuentra. */
    internal fun missingAppClass(e: Throwable): Boolean =
        generateSequence(e) { it.cause }.take(8).any { c ->
            (c is NoClassDefFoundError || c is ClassNotFoundException) &&
                ((c.message ?: "").replace('.', '/').contains("com/zaldera") ||
                    (c.message ?: "").contains("compose"))
        }

    /** Tres primeros marcos de la traza: el mismo fallo en dos hilos es el mismo aviso. */
    private fun signature(e: Throwable): String =
        e.javaClass.name + "@" + e.stackTrace.take(3).joinToString("|") {
            "${it.className}.${it.methodName}:${it.lineNumber}"
        }

    /**
     * Informe del fallo (tipo, mensaje, origen, entorno y traza), pasado por [LogSanitizer].
     */
    fun report(e: Throwable, thread: String, source: String): String {
        val id = reportId()
        AppLog.info("Informe $id: ${e.javaClass.simpleName} ($source, $thread)")
        return LogSanitizer.clean(buildString {
            appendLine("Error: ${e.javaClass.simpleName}")
            // Only the message's first line, cut to 300 characters.
            e.message?.takeIf { it.isNotBlank() }?.let { appendLine("  ${it.lineSequence().first().take(300)}") }
            appendLine("Where: $source · $thread")
            appendLine(
                "1B Mail 0.1.7 · ${System.getProperty("os.name")} ${System.getProperty("os.version")}" +
                    " · JBR ${System.getProperty("java.runtime.version")} · ${Locale.getDefault().toLanguageTag()}"
            )
            appendLine("Report ID: $id · ${OffsetDateTime.now().withNano(0)}")
            appendLine()
            // Las primeras 80 líneas de la traza.
            append(e.stackTraceToString().lineSequence().take(80).joinToString("\n"))
        })
    }

    private fun reportId(): String {
        // Clearing the sign bit keeps the value non-negative, and %08X always gives 8 digits, e.g.
        // "1A2B3C4D" becomes "1A2B-3C4D".
        val h = "%08X".format(ThreadLocalRandom.current().nextInt() and 0x7fffffff)
        return h.take(4) + "-" + h.takeLast(4)
    }
}
