package com.zaldera.mail.desktop.pro

import com.zaldera.mail.desktop.AppGraph
import com.zaldera.mail.desktop.SingleInstance
import com.zaldera.mail.store.DataDirs
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * `1BMail --send-due`: enviar los correos programados con la app CERRADA.
 *
 * Modo desatendido: no muestra ventana, envía los diferidos cuyo momento
 * ya llegó y sale.
 */
object BackgroundSender {

    fun run(args: List<String>, maxWait: Duration = Duration.ofMinutes(10)): Int {
        val dataDir = DataDirs.dataDir()
        // Misma clave de instancia que la app: mientras esté abierta, ella envía.
        val instancia = when (val r = SingleInstance.acquire(dataDir, args)) {
            is SingleInstance.Result.Primary -> r.instance
            SingleInstance.Result.Forwarded -> {
                System.err.println("1B Mail --send-due: la app está abierta y envía ella")
                return 0
            }
            // Without the lock, sending still runs, but no other launch is listened for.
            SingleInstance.Result.Unavailable -> null
        }
        val uiArgs = java.util.concurrent.atomic.AtomicReference<List<String>?>(null)
        // A later launch without --send-due stops the loop and is replayed by relaunch afterwards.
        instancia?.listen { received -> if (!received.contains("--send-due")) uiArgs.set(received) }
        val runtime = AppGraph.real(keychain = AppGraph.keychainFromSystem())
        val sender = runtime.sender
        var enviados = 0
        try {
            if (sender != null) {
                runBlocking {
                    // Con tope total de espera: un diferido inalcanzable no
                    // deja la tarea colgada.
                    withTimeoutOrNull(maxWait.toMillis()) {
                        // Repeats while no launch is waiting and some account still has a due
                        // message; the timeout caps the whole loop.
                        do {
                            enviados += sender.sendDue(SendCause.TASK)
                        } while (uiArgs.get() == null && runtime.accountRepository.all().any {
                                sender.isScheduledDue(it, SendCause.TASK)
                            })
                    }
                }
            }
        } finally {
            // Closed before relaunch so the new process can open the data.
            runtime.close()
            instancia?.close()
        }
        System.err.println("1B Mail --send-due: enviados $enviados")
        // Si la app pidió abrirse mientras tanto, se relanza con esos argumentos.
        uiArgs.get()?.let { relaunch(it) }
        // Always 0, even with no sender or after a timeout.
        return 0
    }

    /** Relanza la app completa tras el relevo (datos ya liberados). */
    private fun relaunch(args: List<String>) {
        val exe = SendLaterTask.launcher() ?: return
        // A failed start is ignored.
        runCatching { ProcessBuilder(listOf(exe) + args).inheritIO().start() }
    }
}
