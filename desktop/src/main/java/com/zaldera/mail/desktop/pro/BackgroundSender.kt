package com.zaldera.mail.desktop.pro

import com.zaldera.mail.desktop.AppGraph
import com.zaldera.mail.desktop.SingleInstance
import com.zaldera.mail.store.DataDirs
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Enviador headless para la tarea programada (`--send-due`).
 *
 * No abre ventana: arranca el servicio de envío, espera a que salga lo vencido y
 * se cierra. Va bajo la misma instancia única que la app: si la app está abierta,
 * envía ella y este proceso sale al instante; si no, se queda hasta enviar.
 *
 * Tras enviar calcula la siguiente fecha vencida y actualiza la tarea para ella
 * (ver `SendLaterTask`). Si el envío tarda más de [maxWait], deja de esperar.
 */
object BackgroundSender {

    /**
     * Exit code is 0 on every path, including when nothing could be sent.
     */
    fun run(args: List<String>, maxWait: Duration = Duration.ofMinutes(10)): Int {
        val dataDir = DataDirs.dataDir()
        val instance = when (val r = SingleInstance.acquire(dataDir, args)) {
            is SingleInstance.Result.Primary -> r.instance
            SingleInstance.Result.Forwarded -> {
                System.err.println("1B Mail --send-due: la app está abierta y envía ella")
                return 0
            }
            // No single-instance lock is held here, so nothing listens for other invocations and
            // nothing is closed.
            SingleInstance.Result.Unavailable -> null
        }

        // Si otra invocación pide abrir la app mientras enviamos, guardamos sus args
        // y la relanzamos al terminar. Los `--send-due` (la tarea programada) se
        // ignoran para que una tarea vencida no abra la app.
        val ui = AtomicReference<List<String>?>(null)
        // Only the last non-`--send-due` argument list received is kept; earlier ones are
        // overwritten.
        instance?.listen { received -> if (!received.contains("--send-due")) ui.set(received) }

        val runtime = AppGraph.real(keychain = AppGraph.keychainFromSystem())
        val sender = runtime.sender
        var sent = 0
        try {
            // With no sender, nothing is sent and the task is not rescheduled.
            if (sender != null) {
                runBlocking {
                    sender.awaitLoaded()
                    val before = sender.dueCount()
                    // On timeout the result is discarded and the code still counts and
                    // reschedules.
                    withTimeoutOrNull(maxWait.toMillis()) {
                        // Esperamos a que no quede nada vencido; si la app pidió abrirse
                        // mientras, dejamos de esperar para no retrasar el relanzamiento.
                        while (sender.dueCount() > 0 && ui.get() == null) {
                            // Polls every 500 ms until nothing is due or the app asked to open.
                            delay(500)
                        }
                    }
                    // Counts items that left the due set, e.g. 3 due before and 1 left gives 2.
                    sent = before - sender.dueCount()
                    // Reprogramamos la tarea con lo que realmente quedó pendiente.
                    val s = runtime.services.settings.values.value
                    SendLaterWiring.create().update(
                        nextRun = SendLaterWiring.nextRun(sender.scheduled.value, Instant.now()),
                        wake = s.sendLaterWake,
                        background = s.sendLaterBackground,
                    )
                }
            }
        } finally {
            runtime.close()
            instance?.close()
        }
        System.err.println("1B Mail --send-due: enviados $sent")

        // Runs after the instance is closed, so the new process can take the instance itself.
        ui.get()?.let { relaunch(it) }
        return 0
    }

    /** Relanza el ejecutable de la app con los args recibidos. */
    private fun relaunch(args: List<String>) {
        // Without a launcher path the relaunch is skipped, and start failures are ignored.
        val exe = SendLaterTask.launcher() ?: return
        runCatching { ProcessBuilder(listOf(exe) + args).inheritIO().start() }
    }
}
