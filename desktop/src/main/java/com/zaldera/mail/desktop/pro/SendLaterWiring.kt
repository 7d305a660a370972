package com.zaldera.mail.desktop.pro

import com.zaldera.mail.core.api.ScheduledItem
import com.zaldera.mail.core.send.LocalScheduled
import com.zaldera.mail.desktop.AppLog
import com.zaldera.mail.ui.common.SendLaterController
import com.zaldera.mail.ui.common.SendLaterMethod
import com.zaldera.mail.ui.common.SendLaterStatus
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * El despertador del envío programado con la app cerrada: la tarea del sistema que corre
 * `<lanzador> --send-due` a la hora del siguiente programado.
 *
 * - Windows: tarea del Programador de tareas ([SendLaterMethod.WINDOWS_TASK]).
 * - Linux: temporizador de usuario de systemd ([SendLaterMethod.SYSTEMD_TIMER]).
 * - Flatpak: arranque en la bandeja con la sesión, vía el portal Background
 *   ([SendLaterMethod.TRAY_AUTOSTART]).
 * - Sin lanzador propio (build de desarrollo) o sin nada de lo anterior: solo se envía con la app
 *   abierta ([SendLaterMethod.APP_OPEN]).
 */
class SendLaterWiring private constructor(
    override val method: SendLaterMethod,
    private val launcher: String?,
) : SendLaterController {

    private val _status = MutableStateFlow(SendLaterStatus())
    override val status: StateFlow<SendLaterStatus> = _status.asStateFlow()

    override val wakeSupported: Boolean get() = method == SendLaterMethod.SYSTEMD_TIMER

    /** Lo último pedido a [update], para [repair]. */
    @Volatile private var last: Triple<Instant?, Boolean, Boolean>? = null

    /**
     * Pone el despertador en [nextRun] (con [wake], si se puede despertar el equipo) o lo quita si
     * no hay siguiente o el envío en segundo plano está apagado ([background]).
     */
    @Synchronized
    fun update(nextRun: Instant?, wake: Boolean, background: Boolean) {
        last = Triple(nextRun, wake, background)
        val at = nextRun?.takeIf { background }
        val ok = runCatching {
            when (method) {
                SendLaterMethod.WINDOWS_TASK -> windowsTask(at)
                SendLaterMethod.SYSTEMD_TIMER -> systemdTimer(at, wake)
                SendLaterMethod.TRAY_AUTOSTART -> FlatpakBackground.request(autostart = background)
                SendLaterMethod.APP_OPEN -> true
            }
        }.onFailure { AppLog.error("Envío programado: no se pudo poner el despertador", it) }.getOrDefault(false)
        _status.value = SendLaterStatus(
            ready = ok,
            detail = if (ok) null else method.name,
            nextRun = at?.toEpochMilli(),
        )
    }

    override fun repair() {
        val (nextRun, wake, background) = last ?: return
        update(nextRun, wake, background)
    }

    private fun windowsTask(at: Instant?): Boolean {
        if (at == null) {
            exec(listOf("schtasks", "/Delete", "/F", "/TN", TASK))
            return true
        }
        val local = at.atZone(ZoneId.systemDefault())
        return exec(
            listOf(
                "schtasks", "/Create", "/F", "/TN", TASK, "/SC", "ONCE",
                "/SD", local.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")),
                "/ST", local.format(DateTimeFormatter.ofPattern("HH:mm")),
                "/TR", "\"$launcher\" --send-due",
            ),
        )
    }

    private fun systemdTimer(at: Instant?, wake: Boolean): Boolean {
        if (at == null) {
            exec(listOf("systemctl", "--user", "disable", "--now", "$UNIT.timer"))
            return true
        }
        val dir = unitDir()
        Files.createDirectories(dir)
        Files.writeString(
            dir.resolve("$UNIT.service"),
            "[Unit]\nDescription=1B Mail: send scheduled messages\n\n" +
                "[Service]\nType=oneshot\nExecStart=\"$launcher\" --send-due\n",
        )
        val calendar = at.atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        Files.writeString(
            dir.resolve("$UNIT.timer"),
            "[Unit]\nDescription=1B Mail: next scheduled message\n\n" +
                "[Timer]\nOnCalendar=$calendar UTC\nPersistent=true\nAccuracySec=1s\nWakeSystem=$wake\n\n" +
                "[Install]\nWantedBy=timers.target\n",
        )
        return exec(listOf("systemctl", "--user", "daemon-reload")) &&
            exec(listOf("systemctl", "--user", "enable", "$UNIT.timer")) &&
            exec(listOf("systemctl", "--user", "restart", "$UNIT.timer"))
    }

    companion object {
        private const val TASK = "1B Mail\\Send later"
        private const val UNIT = "1bmail-send-later"

        /** El despertador de esta instalación. */
        fun create(): SendLaterWiring {
            val launcher = SendLaterTask.launcher()
            val os = System.getProperty("os.name").orEmpty().lowercase()
            val method = when {
                !System.getenv("FLATPAK_ID").isNullOrBlank() -> SendLaterMethod.TRAY_AUTOSTART
                launcher == null -> SendLaterMethod.APP_OPEN
                os.startsWith("windows") -> SendLaterMethod.WINDOWS_TASK
                os.contains("linux") && exec(listOf("systemctl", "--user", "--version")) -> SendLaterMethod.SYSTEMD_TIMER
                else -> SendLaterMethod.APP_OPEN
            }
            return SendLaterWiring(method, launcher)
        }

        /** La hora del siguiente programado que sigue esperando, o null si no queda ninguno. */
        fun nextRun(scheduled: List<LocalScheduled>, now: Instant): Instant? =
            scheduled.filter { it.state == ScheduledItem.State.WAITING && it.sendAt.isAfter(now) }
                .minOfOrNull { it.sendAt }

        private fun unitDir(): Path {
            val xdg = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() && Path.of(it).isAbsolute }
                ?: "${System.getProperty("user.home")}/.config"
            return Path.of(xdg, "systemd", "user")
        }

        /** Corre [cmd] y espera hasta 10 s; true si sale con 0. */
        private fun exec(cmd: List<String>): Boolean = runCatching {
            val p = ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() == 0
        }.getOrDefault(false)
    }
}
