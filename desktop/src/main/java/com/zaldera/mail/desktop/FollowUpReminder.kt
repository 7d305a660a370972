/*
 * Polls the Pro follow-up list on a coroutine, shows a desktop reminder for each follow-up
 * CalmAlerts reports as due, and saves the key set returned alongside them to a text file,
 * reloading it at the next start. The loop loads the keys, waits 15 seconds, then checks every
 * period milliseconds until stop cancels it.
 */
package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.Notifier
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.pro.inbox.CalmAlerts
import com.zaldera.mail.store.DataDirs
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2d_bar_due
import com.zaldera.mail.ui.resources.pf2d_days
import com.zaldera.mail.ui.resources.pf2d_week
import java.nio.file.Files
import java.nio.file.Path
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString

/**
 * Desktop notifications for follow-ups that have come due. Started only when the
 * Pro follow-up service is present.
 */
class FollowUpReminder(
    private val services: MailServices,
    private val notifier: Notifier,
    /** Where the keys of already-notified follow-ups are remembered. */
    private val file: Path = DataDirs.dataDir().resolve("pro").resolve("followup-alerts.txt"),
    private val onOpen: (MessageId) -> Unit,
) {
    /**
     * Handle to the polling loop so stop can cancel it; null until start runs with the follow-up
     * service present.
     */
    private var job: Job? = null

    fun start(scope: CoroutineScope, period: Long = 60_000L) {
        // Without the Pro follow-up service, nothing is launched and job keeps its previous value.
        val follows = services.pro?.inbox?.followUps ?: return
        job = scope.launch {
            // Short pause after startup before the first check.
            var nagged: Set<String> = load()
            delay(15_000)
            while (isActive) {
                val (due, keys) = CalmAlerts.dueFollowUps(follows.items.value, services.clock.instant(), nagged)
                // Each reminder is isolated so one failure does not stop the rest.
                for (followUp in due) runCatching {
                    val zone = services.clock.zone
                    // Whole days between the send date and due date in the clock's zone, floored
                    // at 1; sent Monday and due the next Monday gives 7, which picks the week
                    // string instead of the plural.
                    val overdue = ChronoUnit.DAYS.between(
                        followUp.sent.date.atZone(zone).toLocalDate(),
                        followUp.due.atZone(zone).toLocalDate(),
                    ).toInt().coerceAtLeast(1)
                    val span = if (overdue == 7) getString(Res.string.pf2d_week)
                        else getPluralString(Res.plurals.pf2d_days, overdue, overdue)
                    // Uses the first word of the first recipient's non-blank name, else their
                    // email; no recipients gives an empty string.
                    val who = followUp.sent.to.firstOrNull()?.let {
                        it.name?.takeIf { name -> name.isNotBlank() }?.substringBefore(' ') ?: it.email
                    } ?: ""
                    val id = followUp.sent.id
                    notifier.reminder(
                        title = getString(Res.string.pf2d_bar_due, who, span),
                        text = followUp.sent.subject,
                        onOpen = { onOpen(id) },
                    )
                }
                // Writes only when the key set changed, not on every round.
                if (keys != nagged) {
                    nagged = keys
                    save(keys)
                }
                delay(period)
            }
        }
    }

    fun stop() { job?.cancel() }

    /**
     * A missing or unreadable file yields an empty set.
     */
    private fun load(): Set<String> =
        runCatching { Files.readAllLines(file).map { it.trim() }.filter(String::isNotEmpty).toSet() }
            .getOrDefault(emptySet())

    private fun save(nagged: Set<String>) {
        // Failures are ignored, so the keys stay only in memory.
        runCatching {
            Files.createDirectories(file.parent)
            Files.write(file, nagged.sorted())
        }
    }
}
