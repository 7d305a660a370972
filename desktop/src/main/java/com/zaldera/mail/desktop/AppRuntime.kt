package com.zaldera.mail.desktop

import com.zaldera.mail.auth.secrets.RealSecretVault
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.send.ImapMailSender
import com.zaldera.mail.engine.DesktopEngine
import com.zaldera.mail.store.SqliteStore
import kotlinx.coroutines.runBlocking

/**
 * Conjunto de servicios del escritorio + su cierre diferido.
 *
 * Conservamos los handles para poder cerrar ordenadamente.
 */
class AppRuntime(
    val services: MailServices,
    val sqlite: SqliteStore? = null,
    val vault: RealSecretVault? = null,
    val engine: DesktopEngine? = null,
    val sender: ImapMailSender? = null,
    private val onClose: suspend () -> Unit = {},
) {

    /**
     * Cierra los servicios con un techo de [timeoutMs]. Devuelve true si el cierre
     * terminó a tiempo, false si se pasó del techo.
     *
     *  - El cierre corre en un hilo DAEMON propio con su propio `runBlocking`; al ser
     *    daemon, no puede impedirle salir a la JVM.
     *  - Quien llama sigue adelante pasado el techo, terminara o no el cierre.
     *
     * Si ya se cerró, vuelve true sin repetir.
     */
    fun closeWithin(timeoutMs: Long): Boolean {
        val job: Thread
        synchronized(this) {
            // Only the first caller starts the close; later calls return true at once, even while
            // that first close is still running.
            if (closed) return true
            closed = true
            job = Thread({
                // Failures of onClose are caught in the thread and only reported to System.err.
                runCatching { runBlocking { onClose() } }
                    .onFailure { System.err.println("1B Mail: al cerrar: $it") }
            }, "1bmail-close").apply { isDaemon = true }
            job.start()
        }
        // Joined outside the lock so concurrent callers are not held for the timeout; a timeout of
        // 0 waits without limit.
        job.join(timeoutMs)
        if (job.isAlive) {
            // El cierre sigue corriendo en su hilo daemon; se deja constancia y se sale igual.
            System.err.println("1B Mail: el cierre de los servicios no terminó en $timeoutMs ms; se sigue saliendo")
        }
        return !job.isAlive
    }

    /** Como [closeWithin], sin devolver si terminó a tiempo. */
    fun close(timeoutMs: Long = 5_000) {
        closeWithin(timeoutMs)
    }

    // Written only under synchronized(this).
    @Volatile
    private var closed = false
}
