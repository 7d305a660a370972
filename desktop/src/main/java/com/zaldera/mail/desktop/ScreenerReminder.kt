package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.Notifier
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.ui.common.ProGate
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2a_remind_text
import com.zaldera.mail.ui.resources.pf2a_remind_title
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString

/**
 * A partir de la hora screenerRemind de los ajustes, si hay remitentes
 * pendientes de revisar, avisa una vez al día mientras la app está en
 * marcha. Comprueba minuto a minuto contra el reloj de los servicios.
 */
class ScreenerReminder(
    private val services: MailServices,
    private val notifier: Notifier,
    private val onOpen: () -> Unit,
) {
    private var job: Job? = null
    /**
     * In memory only: a restart can remind again the same day.
     */
    private var lastDay: LocalDate? = null

    fun start(scope: CoroutineScope) {
        // Without a screener nothing starts; job stays null and stop() does nothing.
        val screener = services.pro?.inbox?.screener ?: return
        job = scope.launch {
            while (isActive) {
                delay(60_000)
                val s = services.settings.values.value.inboxPro
                // A missing or unparseable time (ISO form such as "08:30") skips this round.
                val at = s.screenerRemind?.let {
                    runCatching { LocalTime.parse(it) }.getOrNull()
                } ?: continue
                if (!s.screener || !ProGate.allowed(ProFeature.SCREENER)) continue
                val now = services.clock.instant().atZone(services.clock.zone)
                // lastDay is set before counting, so a day with nobody waiting is used up: no
                // reminder later that day.
                if (now.toLocalDate() == lastDay || now.toLocalTime() < at) continue
                lastDay = now.toLocalDate()
                val n = screener.waiting.value.size
                if (n == 0) continue
                // A failure here doesn't end the loop, and the day still counts as reminded.
                runCatching {
                    val title = getPluralString(Res.plurals.pf2a_remind_title, n, n)
                    val text = getString(Res.string.pf2a_remind_text)
                    // Aviso de resumen, sin mensajes concretos asociados.
                    notifier.problemGroup(emptyList(), title, text, onOpen)
                }
            }
        }
    }

    fun stop() { job?.cancel() }
}
