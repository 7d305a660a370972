package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.api.OutboxItem
import com.zaldera.mail.core.api.ScheduleNotice
import com.zaldera.mail.core.model.DraftId
import java.time.Clock
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * A [MailSender] with a durable outbox, scheduled sends and delayed (undo-able) sends.
 */
class ImapMailSender(
    private val clock: Clock,
) : MailSender {

    private val drafts = MutableStateFlow<Map<DraftId, StoredDraft>>(emptyMap())
    private val sendJobs = ConcurrentHashMap<DraftId, Job>()

    /** Completed once the drafts have been loaded; senders await it before touching the outbox. */
    private val loaded = CompletableDeferred<Unit>()
    override val outbox: StateFlow<List<OutboxItem>>
    private val noticesFlow = MutableStateFlow<List<ScheduleNotice>>(emptyList())

    /** Sends a scheduled draft right away instead of waiting for its send time. */
    suspend fun sendScheduledNow(id: DraftId) {
        loaded.await()
        // Removing and cancelling the pending job first stops the scheduled wait from also sending
        // this draft once a new send starts.
        sendJobs.remove(id)?.cancel()
        setOutbox(id) { d ->
            d.copy(outbox = d.outbox?.copy(scheduled = false, late = false, state = "queued"))
        }
        noticesFlow.update { l -> l.filter { it.id != id.value } }
        startSending(id)
    }

    /** Cancels a pending send and returns the draft, or null when nothing was cancelled. */
    suspend fun unschedule(id: DraftId): Draft? {
        val ok = cancel(id)
        // Notices are cleared even when nothing was cancelled.
        noticesFlow.update { l -> l.filter { it.id != id.value } }
        // Returns null whenever cancel fails, even if the draft still exists.
        return if (ok) drafts.value[id]?.toDraft() else null
    }

    /** Counts scheduled drafts whose send time has passed and that are neither late nor failed. */
    fun dueCount(now: Instant = clock.instant()): Int =
        drafts.value.values.count { d ->
            d.outbox?.let { ob ->
                ob.scheduled && !ob.late && ob.state != "failed" &&
                    (ob.sendAtMs ?: 0L) <= now.toEpochMilli()
            } ?: false
        }

    /** Sends every queued, still-delayed draft now; returns how many were started. */
    suspend fun sendDelayedNow(): Int {
        loaded.await()
        // One timestamp serves both the filter and the new send time, so each started draft gets
        // the instant it was judged by.
        val now = clock.millis()
        // A missing sendAtMs counts as 0, so such drafts are never treated as delayed.
        val ids = drafts.value.values.filter { d ->
            d.outbox?.let { ob ->
                !ob.scheduled && ob.state == "queued" && (ob.sendAtMs ?: 0L) > now
            } ?: false
        }.map { DraftId(it.id) }
        for (id in ids) {
            sendJobs.remove(id)?.cancel()
            // Setting sendAtMs to now makes this draft no longer count as delayed.
            setOutbox(id) { d -> d.copy(outbox = d.outbox?.copy(sendAtMs = now)) }
            startSending(id)
        }
        return ids.size
    }

    /** True when an unscheduled draft is still queued or being sent. */
    fun hasUnsentOutbox(): Boolean =
        drafts.value.values.any { d ->
            d.outbox?.let { ob ->
                !ob.scheduled && (ob.state == "queued" || ob.state == "sending")
            } ?: false
        }
}
