package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.LatePolicy
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.api.ScheduleNotice
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.sync.Backoff
import com.zaldera.mail.core.sync.MailErrors
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows one part of the class ImapMailSender: the loop that sends a stored
// draft, handles scheduled and late sends, and retries after failures. Members used
// here but declared in other parts of the class:
//   LATE_NOTICE: Duration
//   private fun notice(n: ScheduleNotice)
//   suspend fun cancel(id: String): Boolean
//   private suspend fun setOutbox(id: String, transform: (StoredDraft) -> StoredDraft)
//   private suspend fun deliver(id: String)
//   private suspend fun stillOnServer(id: String): Boolean
//   private suspend fun goneElsewhere(id: String)
class ImapMailSender(
    private val backoffInitial: Duration,
    private val backoffMax: Duration,
    /** Returns the late-send policy and the lateness threshold it applies above. */
    private val latePolicy: () -> Pair<LatePolicy, Duration>,
    private val clock: Clock,
    /** Wall-clock re-check tick for long scheduled waits. */
    private val wallClockTick: Duration,
) : MailSender {

    private val drafts = MutableStateFlow<Map<DraftId, StoredDraft>>(emptyMap())

    private suspend fun sendLoop(id: String) {
        // One Backoff for this whole call, so delays build up across retries and start over when
        // the loop is next started.
        val backoff = Backoff(backoffInitial, backoffMax)
        while (true) {
            // The draft is re-read on every pass, so a draft deleted or taken out of the outbox
            // during a wait or backoff ends the loop.
            val d = drafts.value[DraftId(id)] ?: return
            val ob = d.outbox ?: return

            // 1) Hold until due (scheduled), re-checking the wall clock every tick.
            ob.sendAtMs?.let { at ->
                while (true) { val wait = at - clock.millis(); if (wait <= 0) break; delay(minOf(wait, wallClockTick.toMillis())) }
            }

            // 2) Late check for scheduled sends.
            if (ob.scheduled) {
                // A late ask was already sent; stop here rather than notify again.
                if (ob.late) return                       // already surfaced
                // With no send time, due is now, so lateBy is about zero and the late path is
                // skipped.
                val due = Instant.ofEpochMilli(ob.sendAtMs ?: clock.millis())
                val lateBy = Duration.between(due, clock.instant())
                val (policy, threshold) = latePolicy()
                // A confirmed send skips the lateness check, and so does the SEND policy.
                if (!ob.confirmed && lateBy > threshold && policy != LatePolicy.SEND) {
                    if (policy == LatePolicy.ASK) {
                        setOutbox(id) { it.copy(late = true) }
                        notice(ScheduleNotice(id, ScheduleNotice.Kind.LATE_ASK, d.subject, due, null))
                        return
                    } else { // any other policy: cancel and report it as moved to drafts
                        cancel(id)
                        notice(ScheduleNotice(id, ScheduleNotice.Kind.MOVED_TO_DRAFTS, d.subject, due, clock.instant()))
                        return
                    }
                }
            }

            // 3) Attempt the send, retrying with backoff.
            try {
                // A scheduled message no longer on the server is treated as gone elsewhere.
                if (ob.scheduled && !stillOnServer(id)) { goneElsewhere(id); return }
                // Lateness is measured before delivery, so time spent delivering does not count.
                val lateMillis = ob.sendAtMs?.let { clock.millis() - it } ?: 0L
                // Only the stored draft gets the increment; ob keeps the count from before this
                // attempt, and the retry limits below compare against that older value.
                setOutbox(id) { it.copy(inFlight = true, attempts = it.attempts + 1) }
                deliver(id)
                if (ob.scheduled && lateMillis > LATE_NOTICE.toMillis()) notice(ScheduleNotice(
                    id,
                    ScheduleNotice.Kind.SENT_LATE,
                    d.subject,
                    Instant.ofEpochMilli(ob.sendAtMs!!),
                    clock.instant(),
                ))
                return
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is never classed as a send failure and
                // retried.
                throw e
            } catch (e: Exception) {
                // Classify the failure and decide whether it is worth retrying.
                val err = MailErrors.from(e, AccountId(d.accountId))
                //  - Network/non-permanent Server errors: retry with backoff.
                //  - Authentication on a *scheduled* send: retry while fewer than 3 attempts.
                //  - Unknown failures: retry while fewer than 3 attempts.
                // Anything else fails terminally.
                val retryAllowed = err is MailError.Network ||
                    (err is MailError.Server && !err.permanent) ||
                    (err is MailError.Unknown && ob.attempts < 3) ||
                    (ob.scheduled && err is MailError.Authentication && ob.attempts < 3)
                setOutbox(id) {
                    // A terminal failure resets attempts, so a later resend gets a fresh retry
                    // budget.
                    if (!retryAllowed) it.copy(inFlight = false, attempts = 0, lastError = err)
                    else it.copy(inFlight = false, lastError = err)
                }
                if (!retryAllowed) return
                delay(backoff.next().toMillis())
            }
        }
    }
}
