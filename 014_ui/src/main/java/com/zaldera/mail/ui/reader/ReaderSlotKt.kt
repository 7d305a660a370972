package com.zaldera.mail.ui.reader

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.undoSendDelaySeconds
import com.zaldera.mail.ui.calm.FollowUps
import com.zaldera.mail.ui.common.ProTime
import com.zaldera.mail.ui.compose.ComposeState
import com.zaldera.mail.ui.main.ComposeRequest
import com.zaldera.mail.ui.main.ReadingPaneHost
import com.zaldera.mail.ui.main.UndoSendRequest
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.cp_send_failed
import com.zaldera.mail.ui.resources.cp_sent
import com.zaldera.mail.ui.resources.cp_untitled
import com.zaldera.mail.ui.resources.pf1_scheduled_toast
import java.time.Instant
import java.util.Locale
import org.jetbrains.compose.resources.getString

private suspend fun reallySend(
    services: MailServices,
    host: ReadingPaneHost,
    windows: androidx.compose.runtime.snapshots.SnapshotStateList<ComposeState>,
    panel: MutableState<ComposeState?>,
    st: ComposeState,
    sendAt: Instant?,
) {
    st.cancelAutosave()
    // If saving fails, the send still goes ahead with the in-memory draft instead of being
    // abandoned.
    val draft = runCatching { st.saveNow() }.getOrElse { st.current() }
    // The compose window closes before sending; every failure path reopens it prefilled with the
    // same draft.
    close(host, windows, panel, st)
    val subject = draft.subject.ifBlank { getString(Res.string.cp_untitled) }
    if (sendAt == null) {
        // Immediate send, held back by the undo-send delay when one is set.
        val delay = undoSendDelaySeconds(services.settings.values.value)
        // Taken before the send call so the undo countdown ends exactly delay seconds later, e.g.
        // delay 10 gives started + 10,000 ms.
        val started = System.currentTimeMillis()
        try {
            // A null time sends at once; a positive delay queues the message for later.
            val at = if (delay > 0) services.clock.instant().plusSeconds(delay.toLong()) else null
            val queued = services.sender.send(draft, at)
            // Follow-up errors are swallowed so they cannot turn a completed send into a failure
            // toast.
            runCatching {
                FollowUps.afterSend(services.pro?.inbox?.followUps, st, draft)
            }
            if (delay != 0) {
                // The undo request carries the queued draft id so undo targets the queued message.
                host.showUndoSend(
                    UndoSendRequest(
                        queued.draftId,
                        subject,
                        started,
                        started + delay * 1000L,
                        draft.copy(draftId = queued.draftId),
                    )
                )
            } else {
                host.showToast(getString(Res.string.cp_sent))
            }
        } catch (e: IllegalArgumentException) {
            host.showToast(getString(Res.string.cp_send_failed, e.message.orEmpty()))
            host.openCompose(ComposeRequest(draft.mode, null, prefill = draft))
        } catch (e: MailException) {
            host.showToast(getString(Res.string.cp_send_failed, e.error.toString()))
            host.openCompose(ComposeRequest(draft.mode, null, prefill = draft))
        }
    } else {
        val pro = services.pro
        // Any exception from either path counts as a failure here.
        val result = runCatching {
            if (pro != null) pro.schedule.schedule(draft, sendAt, services.clock.zone)
            else services.sender.send(draft, sendAt)
        }
        if (result.isSuccess) {
            runCatching {
                FollowUps.afterSend(services.pro?.inbox?.followUps, st, draft)
            }
            host.showToast(
                getString(
                    Res.string.pf1_scheduled_toast,
                    ProTime.longDayTime(sendAt, services.clock.zone, Locale.getDefault()),
                )
            )
        } else {
            host.showToast(getString(Res.string.cp_send_failed, result.exceptionOrNull()?.message.orEmpty()))
            host.openCompose(ComposeRequest(draft.mode, null, prefill = draft))
        }
    }
}
