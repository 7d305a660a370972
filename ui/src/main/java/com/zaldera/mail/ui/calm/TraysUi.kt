/*
 * Files conversations in bulk: markAllRead launches a per-account mark-as-read job, and applyTray
 * assigns a sender to a tray and offers a toast whose undo restores the earlier tray.
 */
package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.SenderBookService
import com.zaldera.mail.core.api.TrayChoice
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2b_always_done
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString

/** Marks every unread conversation in the filtered set as read. */
internal fun CoroutineScope.markAllRead(
    services: MailServices,
    query: ConversationQuery,
) {
    launch {
        // Takes one snapshot of the query, capped at 5000 conversations, with the flagged filter
        // cleared, and keeps each conversation's latest message.
        val rows = services.store.conversations(
            query.copy(unreadOnly = true, flaggedOnly = false),
            5000,
        ).first().map { it.latest }
        // Sends one SetSeen per account; runCatching lets the other accounts proceed if one
        // enqueue throws.
        rows.groupBy { it.accountId }.forEach { (_, msgs) ->
            runCatching {
                services.operations.enqueue(
                    MailOperation.SetSeen(msgs.map { it.id }, seen = true),
                )
            }
        }
    }
}

/** File a sender into a tray. Undoable. */
internal suspend fun applyTray(
    services: MailServices,
    book: SenderBookService,
    m: MessageSummary,
    t: Tray,
    onToast: (String, suspend () -> Unit) -> Unit,
    name: String,
) {
    val pattern = m.from.email.lowercase()
    // Reads the prior tray before setTray overwrites it; this is null when pro is absent or no
    // entry matches, and undo then passes null.
    val before = services.pro?.inbox?.senders?.entries?.value
        ?.firstOrNull { it.pattern == pattern }?.tray
    book.setTray(pattern, TrayChoice.of(t))
    onToast(getString(Res.string.pf2b_always_done, name, getString(Trays.label(t)))) {
        book.setTray(pattern, before)
    }
}
