/*
 * Snoozes a conversation through the pro snooze service, then reports the outcome in a toast. On
 * success the toast's undo unsnoozes it; on failure the toast shows the error text.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.ui.common.ProTime
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_snz_done
import com.zaldera.mail.ui.resources.pf1_snz_failed
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.getString

/** Snoozes [c] until [until], then shows a toast with an unsnooze action or the failure. */
internal suspend fun MailActions.snoozeBlock(
    inSnoozed: Boolean,
    c: Conversation,
    pro: ProServices,
    until: Instant,
    earlyOnReply: Boolean,
    next: Conversation?,
) {
    if (!inSnoozed) delay(230)
    val result = runCatching { pro.snooze.snooze(c.id, until, earlyOnReply) }
    // The removing mark is cleared before the result is checked, so it goes away on success and on
    // failure alike.
    state.removing.remove(c.id)
    // runCatching would also catch cancellation, so it is rethrown here and no failure toast
    // appears for a cancelled coroutine.
    result.exceptionOrNull()?.let { if (it is kotlinx.coroutines.CancellationException) throw it }
    result.onSuccess {
        // Selection moves on only when c was selected outside the snoozed view; a null next clears
        // the selection.
        if (state.selected == c.id && !inSnoozed) state.selected = next?.id
        state.showToast(
            getString(
                Res.string.pf1_snz_done,
                ProTime.longDayTime(until, services.clock.zone, Locale.getDefault()),
            ),
            undo = { pro.snooze.unsnooze(c.id) },
        )
    }.onFailure { e ->
        state.showToast(getString(Res.string.pf1_snz_failed, (e as? MailException)?.error?.toString() ?: e.message.orEmpty()))
    }
}
